package com.valmerix.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable

/**
 * Renderer for the golden wing VIP badges; drawing is delegated to
 * [GoldenWingsBadge].
 */
object VipBadgeRenderer {

    // Flat VIP tint per level (1-10).
    private val colorsByLevel = intArrayOf(
        -462375,
        -728415,
        -995749,
        -1857500,
        -3176956,
        -7385600,
        -1522070,
        -2049973,
        -2838729,
        -10496
    )

    fun colorFor(level: Int): Int {
        // Out-of-range levels are clamped, so 0 or less uses the level-1 tint and 11 or more uses
        // level 10. This keeps the index within 0..9.
        val l = level.coerceIn(1, 10)
        return colorsByLevel[l - 1]
    }

    /**
     * Renders a static [sizePx] badge bitmap for [level].
     */
    fun draw(context: Context, level: Int, sizePx: Int): Bitmap =
        GoldenWingsBadge.bitmap(context, sizePx, GoldenWingsBadge.Motion.STATIC, 0L, level)

    /** Golden-wings drawable for [level], animated by default. */
    fun goldenWings(
        context: Context,
        level: Int,
        sizePx: Int,
        motion: GoldenWingsBadge.Motion = GoldenWingsBadge.Motion.LIVE,
    ): Drawable = GoldenWingsBadge.drawable(context, sizePx, motion, level = level)
}
