package com.valmerix.app

import android.app.Activity

/**
 * Called when an admin custom gift has no usable media.
 * Shows the preset effect, or an entry burst when the preset is unknown.
 */
class AdminCustomNoMediaFallback(
    private val presetEffect: String,
    private val activity: Activity,
    private val senderName: String,
    private val giftName: String,
    private val giftKeyId: String
) : () -> Unit {
    override fun invoke() {
        // A blank or "__custom__" preset falls back to "heart".
        val safeKey = presetEffect.takeIf { it.isNotBlank() && it != "__custom__" } ?: "heart"
        // An unknown key, even the "heart" default if unregistered, shows the entry burst instead.
        val presetEff = GiftEffectManager.effects[safeKey]
        if (presetEff != null) {
            // The gift key id is shown as the name when the gift name is blank.
            GiftEffectManager.showProgrammaticEffect(
                activity, presetEff, safeKey, senderName, giftName.ifBlank { giftKeyId }
            )
        } else {
            GiftEffectManager.showEntryBurst(activity, "🎁", giftName.ifBlank { "هدية" })
        }
    }
}
