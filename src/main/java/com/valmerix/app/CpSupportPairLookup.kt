/*
 * Once the supported user's uid is resolved, adds the amount to the pair's support counter in a
 * transaction, which may lead to a level check.
 */
package com.valmerix.app

class CpSupportPairLookup(private val senderUid: String, private val amount: Long, private val type: String, private val roomId: String, private val onLevelUp: (Int) -> Unit) : (String?) -> Unit {
    override fun invoke(it: String?) {
        // Null, empty or self uids stop here, so a sender never credits a pair with themselves.
        if (it.isNullOrEmpty()) return
        if (it == senderUid) return
        val pk = CpManager.pairKey(senderUid, it)
        val pairRef = CpManager.db.child("cpPairs").child(pk)
        pairRef.child("support").runTransaction(CpSupportTransaction(amount, pairRef, type, roomId, onLevelUp))
    }
}
