package com.valmerix.app

import android.app.Activity

/** Overlays the preset effect [effKey] for an admin custom gift. */
class AdminCustomOverlay(
    private val activity: Activity,
    private val effKey: String,
    private val giftName: String,
    private val senderName: String
) : () -> Unit {
    override fun invoke() {
        // effKey is passed as given, with no blank or unknown-key check here.
        GiftEffectManager.overlayPreset(activity, effKey, giftName, senderName)
    }
}
