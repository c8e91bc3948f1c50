/*
 * Ban callback: on success it posts a short toast naming the banned target to the UI thread, and
 * on failure it shows nothing.
 */
package com.valmerix.app

// نجاح الحظر
internal class BanResultHandler(private val activity: RoomActivity, private val targetId: String) : (Boolean) -> Unit {
    override fun invoke(success: Boolean) {
        activity.runOnUiThread { if(success) android.widget.Toast.makeText(activity, L10n.t("تم حظر %1\$s", targetId), android.widget.Toast.LENGTH_SHORT).show() }
    }
}
