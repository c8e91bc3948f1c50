/*
 * Shows a long toast with the exception's message when delivering a free gift fails.
 */
package com.valmerix.app

import android.widget.Toast

class DeliverFreeGiftFailure(private val activity: RankPanelActivity) : (Exception) -> Unit {

    override fun invoke(e: Exception) {
        Toast.makeText(
            activity,
            "❌ ${e.message}",
            Toast.LENGTH_LONG
        ).show()
    }
}
