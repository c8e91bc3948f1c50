/*
 * Detaches the flying gift view from the root view once its animation ends, so finished gifts
 * leave the layout.
 */
package com.valmerix.app

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View
import android.view.ViewGroup

internal class GiftFlyingAnimationListener(
    private val rootView: ViewGroup,
    private val giftView: View
) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) { rootView.removeView(giftView) }
}
