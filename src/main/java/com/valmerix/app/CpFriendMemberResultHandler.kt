/*
 * Reports the result of a CP friend request on the UI thread, so it can be called from any thread.
 */
package com.valmerix.app

internal class CpFriendMemberResultHandler(
    private val activity: RoomActivity,
    private val targetName: String
) : (String) -> Unit {
    override fun invoke(res: String) {
        activity.runOnUiThread {
            // Only the exact string "ok" counts as success and shows a message naming targetName.
            if (res == "ok") {
                android.widget.Toast.makeText(
                    activity,
                    L10n.t(
                        "🤝 أرسلت طلب سي بي صداقة لـ %1\$s — خُصمت 80,000 🪙 منك، ترجعلك إذا رفض",
                        targetName
                    ),
                    android.widget.Toast.LENGTH_SHORT
                ).show()
            } else {
                // Any other result is passed through L10n.t itself and shown as a long toast.
                android.widget.Toast.makeText(activity, L10n.t(res), android.widget.Toast.LENGTH_LONG).show()
            }
        }
    }
}
