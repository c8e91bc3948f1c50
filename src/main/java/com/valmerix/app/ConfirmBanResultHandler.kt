/*
 * Shows a toast on the UI thread after a ban attempt: a localized message naming userName when ok
 * is true, and a localized failure message otherwise.
 */
package com.valmerix.app

import android.widget.Toast

internal class ConfirmBanResultHandler(
    private val activity: RoomActivity,
    private val userName: String,
) : (Boolean) -> Unit {
    override fun invoke(ok: Boolean) {
        activity.runOnUiThread {
            Toast.makeText(
                activity,
                if (ok) L10n.t("تم حظر %1\$s", userName)
                else L10n.t("تعذّر الحظر"),
                Toast.LENGTH_SHORT
            ).show()
        }
    }
}
