/*
 * Removes the trail view from its container when its animation ends or is cancelled, so finished
 * effect views do not pile up.
 */
package com.valmerix.app

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.widget.FrameLayout
import android.widget.TextView

internal class AnimateDrivingListener(private val container: FrameLayout, private val trail: TextView) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) { container.removeView(trail) }
}
