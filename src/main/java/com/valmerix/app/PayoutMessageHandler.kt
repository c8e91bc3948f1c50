/*
 * Shows a payout result as a long toast whose mark is chosen by ok, posting to the UI thread so
 * any thread may call it.
 */
package com.valmerix.app

import android.widget.Toast

class PayoutMessageHandler(
    private val activity: RankPanelActivity
) : (Boolean, String) -> Unit {
    override fun invoke(ok: Boolean, msg: String) {
        activity.runOnUiThread {
            Toast.makeText(
                activity,
                if (ok) "✅ $msg" else "❌ $msg", Toast.LENGTH_LONG
            ).show()
        }
    }
}
