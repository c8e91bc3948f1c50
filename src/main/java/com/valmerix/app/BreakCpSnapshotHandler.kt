/*
 * Handles the caller's partner-field snapshot when breaking a link. It starts a lookup that clears
 * the partner's fields, clears the caller's own fields, then reports "ok".
 */
package com.valmerix.app

import com.valmerix.rvdb.DataSnapshot

class BreakCpSnapshotHandler(private val myUid: String, private val field: String, private val type: String, private val onDone: (String) -> Unit) : (DataSnapshot) -> Unit {
    override fun invoke(partnerSnap: DataSnapshot){
        // An empty field means there is no partner, so nothing is removed and onDone is never
        // called.
        val partnerDisplay = partnerSnap.getValue()?.toString() ?: return
        UserResolver.findUidByDisplayId(CpManager.db, partnerDisplay,
            BreakCpPartnerCleanup(myUid, field, type))
        CpManager.db.child("users").child(myUid).child(field).removeValue()
        CpManager.db.child("users").child(myUid).child(CpManager.sinceFieldOf(type)).removeValue()
        // "ok" is sent without waiting for the lookup or the removals.
        onDone("ok")
    }
}
