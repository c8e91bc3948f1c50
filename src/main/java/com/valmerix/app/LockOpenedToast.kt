/*
 * Completion callback that shows a fixed short toast on the UI thread.
 */
package com.valmerix.app

class LockOpenedToast(private val activity: RoomActivity) : (Boolean) -> Unit {
    /**
     * The Boolean is never read, so the toast shows for true or false.
     */
    override fun invoke(v: Boolean) {
        activity.runOnUiThread {
            android.widget.Toast.makeText(
                activity,
                L10n.t("تم فتح القفل"),
                android.widget.Toast.LENGTH_SHORT
            ).show()
        }
    }
}
