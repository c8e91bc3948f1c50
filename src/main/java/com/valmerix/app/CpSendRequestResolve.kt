/*
 * First step of sending a request. It reads the sender's display id from the snapshot and stops if
 * that id is missing or equals the target. Otherwise it resolves the target display id to a uid
 * and passes on to CpSendRequestFound.
 */
package com.valmerix.app

import com.valmerix.rvdb.DataSnapshot

class CpSendRequestResolve(private val onResult: (String) -> Unit, private val toDisplayId: String, private val fromUid: String, private val type: String) : (DataSnapshot) -> Unit {
    override fun invoke(fromSnap: DataSnapshot) {
        // A null value becomes an empty string, so an absent id and an empty id both take the
        // not-found branch.
        val fromDisplayId = fromSnap.value?.toString() ?: ""
        if (fromDisplayId.isEmpty()) { onResult("مستخدم غير موجود"); return }
        if (fromDisplayId == toDisplayId) { onResult("لا يمكن الإرسال لنفسك"); return }
        // حلّ الإيدي إلى UID للوجهة ثم تحقّق الجنس (للحب) وأكمل
        UserResolver.findUidByDisplayId(CpManager.db, toDisplayId, CpSendRequestFound(onResult, fromUid, type, fromDisplayId))
    }
}
