/*
 * Takes the result of a user lookup and, when a user was found, writes a pending ban request under
 * rankTools/banRequests/reqId. The request holds the requester's uid, display id, name, rank and
 * rank label, plus the target, reason, days and write time. Success is reported through
 * BanRequestSent and failure through BanRequestFailureListener.
 */
package com.valmerix.app

import android.widget.Toast

class BanRequestUidCallback(private val activity: RankPanelActivity, private val reqId: String, private val disId: String, private val reason: String, private val days: Long): (String?) -> Unit {
    override fun invoke(uid: String?) {
        // A null uid means no user matched, so only a toast is shown and nothing is written.
        if (uid == null) { Toast.makeText(activity, L10n.t("❌ مستخدم غير موجود"), Toast.LENGTH_LONG).show(); return }
        // setValue replaces the whole node at reqId, so reusing an id overwrites the earlier
        // request.
        activity.db.child("rankTools").child("banRequests").child(reqId).setValue(mapOf(
            "requestedBy" to mapOf("uid" to activity?.myUid, "displayId" to activity?.myDisplayId,
                "name" to activity?.myName, "rank" to activity?.myRank,
                "rankLabel" to RankEngine.rankLabel(activity!!.myRank)),
            "targetDisplayId" to disId, "targetUid" to uid,
            "reason" to reason, "days" to days, "status" to "pending",
            "at" to System.currentTimeMillis()
        )).addOnSuccessListener(BanRequestSent(activity))
        .addOnFailureListener(BanRequestFailureListener(activity))
    }

}
