/*
 * Callback that posts a fixed short toast to the UI thread.
 */
package com.valmerix.app

class MicLockedToast(private val activity: RoomActivity) : (Boolean) -> Unit {
    /**
     * The toast appears for either Boolean value because v is never read.
     */
    override fun invoke(v: Boolean) {
        activity.runOnUiThread {
            android.widget.Toast.makeText(
                activity,
                L10n.t("تم قفل المايك للإشراف"),
                android.widget.Toast.LENGTH_SHORT
            ).show()
        }
    }
}
