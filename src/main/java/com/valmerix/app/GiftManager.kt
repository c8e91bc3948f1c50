/*
 * Creates a gift bottom sheet, gives it the room, display and user ids as arguments, and shows it
 * under a fixed tag; onGiftSent becomes the sheet's send callback.
 */
package com.valmerix.app

import android.os.Bundle
import androidx.fragment.app.FragmentActivity

/** Opens the gift bottom sheet for a room. */
class GiftManager(private val activity: FragmentActivity) {
    fun openGiftPanel(roomId: String, displayId: String, userId: String = "", onGiftSent: (() -> Unit)? = null) {
        GiftBottomSheet().also {
            it.onSendCommitted = onGiftSent
            it.arguments = Bundle().apply {
                putString("roomId", roomId)
                putString("displayId", displayId)
                // When no userId is passed, an empty string is stored.
                putString("userId", userId)
            }
        }.show(activity.supportFragmentManager, "GiftBottomSheet")
    }
}
