/*
 * Reads the sender's user snapshot to see whether the target is their love or friend partner. If
 * so, it resolves the target's uid and credits support to that pair type.
 */
package com.valmerix.app

import com.valmerix.rvdb.DataSnapshot

class CpSupportSnapshotHandler(private val targetDisplayId: String, private val senderUid: String, private val amount: Long, private val roomId: String, private val onLevelUp: (Int) -> Unit) : (DataSnapshot) -> Unit {
    override fun invoke(it: DataSnapshot) {
        val partnerDisplay = it.child("cpPartner").getValue()?.toString().orEmpty()
        val isLovePartner = partnerDisplay == targetDisplayId
        val friendPartner = it.child("friendPartner").getValue()?.toString().orEmpty()
        val isFriendPartner = friendPartner == targetDisplayId
        // Support counts only toward the sender's own partner, and any other target is ignored
        // silently.
        if (!isLovePartner && !isFriendPartner) return
        // Love takes priority when the target appears in both fields.
        val type = if (isLovePartner) "love" else "friend"
        UserResolver.findUidByDisplayId(CpManager.db, targetDisplayId, CpSupportPairLookup(senderUid, amount, type, roomId, onLevelUp))
    }
}
