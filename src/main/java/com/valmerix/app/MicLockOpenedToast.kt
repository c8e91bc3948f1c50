/*
 * Callback that shows a fixed short toast on the UI thread.
 */
package com.valmerix.app

class MicLockOpenedToast(private val activity: RoomActivity) : (Boolean) -> Unit {
    /**
     * It shows the toast whether v is true or false, because v is never read.
     */
    override fun invoke(v: Boolean) {
        activity.runOnUiThread {
            android.widget.Toast.makeText(
                activity,
                L10n.t("تم فتح قفل الإشراف"),
                android.widget.Toast.LENGTH_SHORT
            ).show()
        }
    }
}
