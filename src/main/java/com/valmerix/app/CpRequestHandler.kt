/*
 * Handles an incoming CP request. It resolves the sender's display name from the mic snapshot,
 * then shows an accept/reject dialog on the UI thread that cannot be dismissed without choosing.
 * Accepting calls CpManager.acceptRequest with the sender, key and type and reports through
 * CpRequestResultToast. Rejecting calls CpManager.rejectRequest with only the user id and key.
 */
package com.valmerix.app

// طلب سي بي وارد من مستخدم على ميك → تأكيد قبول/رفض
    internal class CpRequestHandler(
        private val activity: RoomActivity, private val from:String, private val type:String, private val key:String
    ) : (com.valmerix.rvdb.DataSnapshot) -> Unit {
        override fun invoke(micSnap:com.valmerix.rvdb.DataSnapshot) {
            // If the sender is not found on the mics, the raw sender id is used as the name.
            val fromName = activity.getNameOnMics(micSnap, from) ?: from
            activity.runOnUiThread {
                // Only type "love" selects the love texts; every other type gets the friendship
                // texts.
                val title   = if(type=="love") "❤️ طلب سي بي حب" else "🤝 طلب سي بي صداقة"
                val message = if(type=="love")
                    L10n.t("%1\$s بيسرحلك طلب سي بي حب 💕\nهل بتقبل علاقة الحب؟ (إذا رفضت يرجعله الثمن)", fromName)
                else
                    L10n.t("%1\$s بيسرحلك طلب سي بي صداقة 🤝\nهل بتقبل الصداقة؟ (إذا رفضت يرجعله الثمن)", fromName)
                val acceptTxt = if(type=="love") "💕 بقبل" else "🤝 بقبل"
                android.app.AlertDialog.Builder(activity)
                    .setTitle(L10n.t(title))
                    .setMessage(L10n.t(message))
                    .setPositiveButton(L10n.t(acceptTxt)) { _, _ ->
                        CpManager.acceptRequest(activity.myUserId, activity.myDisplayId, from, key, type,
                            CpRequestResultToast(activity, fromName))
                    }
                    .setNegativeButton(L10n.t("رفض")) { _, _ ->
                        CpManager.rejectRequest(activity.myUserId, key)
                    }
                    .setCancelable(false)
                    .show()
            }
        }
    }
