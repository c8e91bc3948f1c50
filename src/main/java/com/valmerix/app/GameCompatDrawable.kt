package com.valmerix.app

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat

/**
 * Drawable loader that falls back to the plain framework lookup if
 * ContextCompat.getDrawable() throws.
 */
object GameCompatDrawable {
    fun load(ctx: Context, res: Int): Drawable? = try {
        ContextCompat.getDrawable(ctx, res)
    } catch (e: Exception) {
        // An exception from this second lookup is not caught and reaches the caller.
        ctx.getDrawable(res)
    }
}
