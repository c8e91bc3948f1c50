/*
 * Shows a seat error string, passed through L10n.t, as a short toast on the UI thread.
 */
package com.valmerix.app

class MicSeatErrorToast(private val activity: RoomActivity) : (String) -> Unit {
    override fun invoke(msg: String) {
        activity.runOnUiThread {
            android.widget.Toast.makeText(activity, L10n.t(msg), android.widget.Toast.LENGTH_SHORT).show()
        }
    }
}
