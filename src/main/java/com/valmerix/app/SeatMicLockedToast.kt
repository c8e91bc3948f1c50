/*
 * Shows a fixed short toast on the UI thread when the call finishes.
 */
package com.valmerix.app

class SeatMicLockedToast(private val activity: RoomActivity) : (Boolean) -> Unit {
    /**
     * v is never read, so the same toast shows for true and false.
     */
    override fun invoke(v: Boolean) {
        activity.runOnUiThread {
            android.widget.Toast.makeText(
                activity,
                L10n.t("تم قفل المايكات للجميع"),
                android.widget.Toast.LENGTH_SHORT
            ).show()
        }
    }
}
