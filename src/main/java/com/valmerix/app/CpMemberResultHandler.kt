/*
 * Receives the reply to a sent CP request and reports it as a toast on the UI thread.
 */
package com.valmerix.app

// نتيجة إرسال طلب سي بي
internal class CpMemberResultHandler(
    private val activity: RoomActivity,
    private val targetName: String,
) : ((String) -> Unit) {
    override fun invoke(res: String) {
        activity.runOnUiThread {
            if (res == "ok") {
                android.widget.Toast.makeText(
                    activity,
                    L10n.t("💕 أرسلت طلب سي بي لـ %1\$s — خُصمت 80,000 🪙 منك، ترجعلك إذا رفض", targetName),
                    android.widget.Toast.LENGTH_SHORT
                ).show()
            } else {
                // Any reply other than "ok" is treated as an error text, passed through L10n.t and
                // shown as a long toast.
                android.widget.Toast.makeText(activity, L10n.t(res), android.widget.Toast.LENGTH_LONG).show()
            }
        }
    }
}
