/*
 * Continues accepting a request once the requester's uid is resolved. It links both users as
 * partners in one multi-path update, then hands the outcome to AcceptRequestSuccess or
 * AcceptRequestFailure.
 */
package com.valmerix.app

class AcceptRequestLookup(
    private val cb: (Boolean, String) -> Unit,
    private val type: String,
    private val toDisplayId: String,
    private val toUid: String,
    private val fromDisplayId: String,
    private val reqKey: String,
) : (String?) -> Unit {
    /**
     * requesterUid is the resolved uid for the requester, or null when lookup failed.
     */
    override fun invoke(requesterUid: String?){
        // A null uid ends the accept here with a failure message, and nothing is written.
        if (requesterUid == null) { cb(false, "مستخدم غير موجود"); return }
        val db = CpManager.db
        // Any type other than "love" writes the friend fields, so "friend" and any unexpected
        // value both set friendPartner.
        val partnerField = if (type == "love") "cpPartner" else "friendPartner"
        val now = System.currentTimeMillis()
        val updates = HashMap<String, Any>()
        // Each side stores the other's display id, not their uid: the requester gets toDisplayId
        // and the target gets fromDisplayId.
        updates["users/$requesterUid/$partnerField"] = toDisplayId
        updates["users/$toUid/$partnerField"] = fromDisplayId
        updates["users/$requesterUid/${CpManager.sinceFieldOf(type)}"] = now
        updates["users/$toUid/${CpManager.sinceFieldOf(type)}"] = now
        db.updateChildren(updates)
            .addOnSuccessListener(AcceptRequestSuccess(toUid, reqKey, cb))
            .addOnFailureListener(AcceptRequestFailure(cb))
    }
}
