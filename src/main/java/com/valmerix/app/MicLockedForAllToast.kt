/*
 * Shows a fixed short toast on the UI thread when the call completes.
 */
package com.valmerix.app

class MicLockedForAllToast(private val activity: RoomActivity) : (Boolean) -> Unit {
    /**
     * The Boolean argument is ignored, so true and false give the same toast.
     */
    override fun invoke(v: Boolean) {
        activity.runOnUiThread {
            android.widget.Toast.makeText(
                activity,
                L10n.t("تم قفل المايك للجميع"),
                android.widget.Toast.LENGTH_SHORT
            ).show()
        }
    }
}
