package com.valmerix.app

import android.animation.ValueAnimator
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Outline
import android.graphics.Shader
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.TextView

/**
 * VIP name colors + shimmer effect.
 *
 * Tiers by level: 1-3 green, 4-6 blue, 7-10 red.
 *
 * [applyStatic] and [applyPulse] both apply the same effect.
 */
object VipGlow {

    const val LEVEL_MIN = 1
    const val LEVEL_MAX = 10

    private const val GREEN = 0xFF2BFF88.toInt()
    private const val BLUE = 0xFF3B9EFF.toInt()
    private const val RED = 0xFFFF4D5E.toInt()

    /** VIP level -> tier color. */
    fun colorFor(level: Int): Int {
        // Levels are clamped before tiering, so 0 maps to GREEN and 15 maps to RED, even though
        // isActive is false for both.
        val l = level.coerceIn(LEVEL_MIN, LEVEL_MAX)
        return when (l) {
            in 1..3 -> GREEN
            in 4..6 -> BLUE
            else -> RED
        }
    }

    /**
     * Whether a level is in the VIP range (1-10) and gets the premium effect.
     * Non-VIP names keep their plain default look.
     */
    fun isActive(level: Int): Boolean = level in LEVEL_MIN..LEVEL_MAX

    /**
     * Renders the effect for [level]. The tier color is used constantly, plus a
     * soft shimmer sweep that animates over the glyphs.
     * No effect at all for non-VIP levels other than the plain default.
     * @param defRadius    blur radius (px) of the resting outer glow
     * @param defColor     the resting outer-glow color
     * @param defTextColor the resting text color
     */
    fun applyStatic(
        tv: TextView,
        level: Int,
        glowPx: Float,
        defRadius: Float = 0f,
        defColor: Int = Color.TRANSPARENT,
        defTextColor: Int = Color.WHITE,
    ): ValueAnimator? = applyNameEffect(tv, level, glowPx, defRadius, defColor, defTextColor)

    /** Same effect as [applyStatic]. */
    fun applyPulse(
        tv: TextView,
        level: Int,
        glowPx: Float,
        defRadius: Float = 0f,
        defColor: Int = Color.TRANSPARENT,
        defTextColor: Int = Color.WHITE,
    ): ValueAnimator? = applyNameEffect(tv, level, glowPx, defRadius, defColor, defTextColor)

    private fun applyNameEffect(
        tv: TextView,
        level: Int,
        glowPx: Float,
        defRadius: Float,
        defColor: Int,
        defTextColor: Int,
    ): ValueAnimator? {
        // Drop any shader left by an earlier shimmer, so non-VIP text is not drawn with a stale
        // gradient.
        tv.paint.shader = null
        if (!isActive(level)) {
            tv.setTextColor(defTextColor)
            // The non-VIP path leaves the software layer that the VIP path set.
            setShadow(tv, defRadius, defColor, false)
            return null
        }
        val base = colorFor(level)
        tv.setTextColor(base)
        setShadow(tv, glowPx, base, true)
        // The animator repeats forever, so the caller owns it and must cancel it.
        return startShimmer(tv, base)
    }

    /**
     * The premium name effect: a bright highlight band sweeping across the
     * glyphs, on top of the tier color. Implemented as a horizontal
     * LinearGradient shader applied to the TextView's paint, advanced by a
     * looping [ValueAnimator] (the band sits just off the glyphs at the
     * extremes so each pass is a clean one-way glide).
     */
    private fun startShimmer(tv: TextView, base: Int): ValueAnimator {
        val white = 0xFFFFFFFF.toInt()
        // Highlight is 90% of the way to white. For GREEN (43,255,136) it becomes (233,255,243).
        val hi = blend(base, white, 0.9f)
        val anim = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 1600L
            repeatCount = ValueAnimator.INFINITE
            repeatMode = ValueAnimator.RESTART
        }
        anim.addUpdateListener {
            val text = tv.text?.toString() ?: ""
            // Frames are skipped while the text is empty or the view is not laid out, and the
            // previous shader stays.
            if (text.isEmpty()) return@addUpdateListener
            val viewW = tv.width.toFloat()
            if (viewW <= 1f) return@addUpdateListener
            // Glyph width in px, capped at the view width.
            val textW = tv.paint.measureText(text).coerceAtMost(viewW)
            if (textW <= 1f) return@addUpdateListener
            val t = it.animatedValue as Float
            // The band is 70% of the glyph width, at least 8px. For example, 100px of text gives a
            // 70px band.
            val band = (textW * 0.7f).coerceAtLeast(8f)
            // The glyph block is centered; the band start glides from just
            // left of the glyphs to their right edge so each pass crosses
            // the glyphs once.
            val cx = (viewW - textW) / 2f
            // With viewW 300, textW 100 and band 70, cx is 100. At t=0 the band spans 30..100, and
            // at t=1 it starts at 200, past the glyphs.
            val start = cx - band + (textW + band) * t
            // CLAMP extends the base color beyond the band, so glyphs outside it keep the tier
            // color.
            tv.paint.shader = LinearGradient(
                start,
                0f,
                start + band,
                0f,
                intArrayOf(base, hi, base),
                floatArrayOf(0f, 0.5f, 1f),
                Shader.TileMode.CLAMP,
            )
            tv.invalidate()
        }
        anim.start()
        return anim
    }

    /** Removes any previously installed shimmer shader (call before reuse). */
    fun clearShader(tv: TextView) {
        // Invalidate only when a shader was actually removed.
        if (tv.paint.shader != null) {
            tv.paint.shader = null
            tv.invalidate()
        }
    }

    private fun setShadow(tv: TextView, radius: Float, color: Int, software: Boolean) {
        if (software) {
            if (tv.layerType != View.LAYER_TYPE_SOFTWARE) tv.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        } else {
            if (tv.layerType == View.LAYER_TYPE_SOFTWARE) tv.setLayerType(View.LAYER_TYPE_NONE, null)
        }
        tv.setShadowLayer(radius, 0f, 0f, color)
    }

    private fun blend(a: Int, b: Int, t: Float): Int {
        // This is per-channel linear interpolation. The result is fully opaque, since Color.rgb
        // drops alpha.
        fun ch(ca: Int, cb: Int) = (ca + ((cb - ca) * t)).toInt().coerceIn(0, 255)
        val r = ch(a shr 16 and 0xFF, b shr 16 and 0xFF)
        val g = ch(a shr 8 and 0xFF, b shr 8 and 0xFF)
        val bl = ch(a and 0xFF, b and 0xFF)
        return Color.rgb(r, g, bl)
    }

    /**
     * Clips a view to a centered circle (non-square views too) when
     * [enabled]; otherwise restores the background outline.
     */
    fun clipCircle(view: View, enabled: Boolean) {
        if (enabled) {
            view.outlineProvider = object : ViewOutlineProvider() {
                override fun getOutline(v: View, o: Outline) {
                    val w = v.width
                    val h = v.height
                    // Before layout, the outline is empty rather than a zero-size oval.
                    if (w <= 0 || h <= 0) {
                        o.setEmpty(); return
                    }
                    val d = minOf(w, h)
                    // For 200x100 the diameter is 100 and the oval is (50,0,150,100), centered on
                    // the long axis.
                    val l = (w - d) / 2
                    val t = (h - d) / 2
                    o.setOval(l, t, l + d, t + d)
                }
            }
            view.clipToOutline = true
            view.invalidateOutline()
        } else if (view.outlineProvider != ViewOutlineProvider.BACKGROUND) {
            view.clipToOutline = false
            view.outlineProvider = ViewOutlineProvider.BACKGROUND
            view.invalidateOutline()
        }
    }
}
