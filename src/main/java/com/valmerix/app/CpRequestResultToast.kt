/*
 * Shows a short toast with the outcome of accepting a CP request, posting it to the UI thread so a
 * background callback can call it.
 */
package com.valmerix.app

import android.widget.Toast

/**
 * يُظهر نتيجة قبول طلب السي بي.
 */
internal class CpRequestResultToast(
    private val activity: RoomActivity,
    private val fromName: String
) : (Boolean, String) -> Unit {
    override fun invoke(success: Boolean, err: String) {
        activity.runOnUiThread {
            // On failure the err text itself is run through L10n.t instead of a fixed message.
            val msg = if (success) L10n.t("تم قبول السي بي مع %1\$s 💞", fromName)
            else L10n.t(err)
            Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
        }
    }
}
