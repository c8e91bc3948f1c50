/*
 * Starts the level lookup from the current user's record: picks a partner display ID, resolves it
 * to a uid, then hands off to CpPairLevelCallback.
 */
package com.valmerix.app

import com.valmerix.rvdb.DataSnapshot

class CpPartnerLevelCallback(
    private val onLoaded: (Long, Int) -> Unit,
    private val myUid: String
) : (DataSnapshot) -> Unit {
    override fun invoke(snap: DataSnapshot) {
        var partnerDispId = snap.child("cpPartner").value?.toString() ?: ""
        // No CP partner: fall back to the friend partner
        if (partnerDispId.isEmpty() || partnerDispId == "null")
            partnerDispId = snap.child("friendPartner").value?.toString() ?: ""
        // Neither partner is set, including the literal text "null", so it reports zero support
        // and level 1 without any lookup.
        if (partnerDispId.isEmpty() || partnerDispId == "null") { onLoaded(0L, 1); return }
        UserResolver.findUidByDisplayId(CpManager.db, partnerDispId, CpPairLevelCallback(onLoaded, myUid))
    }
}
