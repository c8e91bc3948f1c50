/*
 * Callback that posts a fixed short toast to the UI thread.
 */
package com.valmerix.app

class SeatMicUnlockedToast(private val activity: RoomActivity) : (Boolean) -> Unit {
    /**
     * The Boolean is ignored, so true and false both show the toast.
     */
    override fun invoke(v: Boolean) {
        activity.runOnUiThread {
            android.widget.Toast.makeText(
                activity,
                L10n.t("تم فتح المايكات للجميع"),
                android.widget.Toast.LENGTH_SHORT
            ).show()
        }
    }
}
