/*
 * Given the partner's uid, reads the shared cpPairs entry, keyed by CpManager.pairKey of both
 * uids, once; no uid reports zero support and level 1.
 */
package com.valmerix.app

class CpPairLevelCallback(
    private val onLoaded: (Long, Int) -> Unit,
    private val myUid: String
) : (String?) -> Unit {
    override fun invoke(partnerUid: String?) {
        if (!partnerUid.isNullOrEmpty())
            CpManager.db.child("cpPairs").child(CpManager.pairKey(myUid, partnerUid))
                .addListenerForSingleValueEvent(CpLevelListener(onLoaded))
        else onLoaded(0L, 1)
    }
}
