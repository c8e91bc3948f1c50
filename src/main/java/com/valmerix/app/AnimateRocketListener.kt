/*
 * Removes the flame view from its container when its animation ends or is cancelled, so finished
 * effect views do not pile up.
 */
package com.valmerix.app

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.widget.FrameLayout
import android.widget.TextView

internal class AnimateRocketListener(private val container: FrameLayout, private val flame: TextView) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) { container.removeView(flame) }
}
