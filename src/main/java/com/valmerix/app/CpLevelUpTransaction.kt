/*
 * Raises a pair's stored level to a target inside a transaction. Once the raise commits, it stamps
 * the pair's type and time and posts a system chat line when a room is given. It then reports the
 * final level.
 */
package com.valmerix.app

import com.valmerix.rvdb.DataSnapshot
import com.valmerix.rvdb.DatabaseError
import com.valmerix.rvdb.DatabaseReference
import com.valmerix.rvdb.MutableData
import com.valmerix.rvdb.Transaction

class CpLevelUpTransaction(private val target: Int, private val pairRef: DatabaseReference, private val type: String, private val roomId: String, private val onLevelUp: (Int) -> Unit) : Transaction.Handler {
    override fun doTransaction(current: MutableData): Transaction.Result {
        // A missing or non-numeric level counts as 1, so a target of 1 never commits on a fresh
        // pair.
        val curLevel = (current.getValue() as? Number)?.toInt() ?: 1
        // The level only ever goes up.
        if (target <= curLevel) return Transaction.abort()
        current.setValue(target)
        return Transaction.success(current)
    }

    override fun onComplete(error: DatabaseError?, committed: Boolean, current: DataSnapshot?) {
        // An aborted or failed transaction stops here, so no stamp, chat line or onLevelUp
        // follows.
        if (!committed) return
        // Reads the committed value back, falling back to target when the snapshot holds no
        // number.
        val finalLevel = (current?.getValue() as? Number)?.toInt() ?: target
        pairRef.child("type").setValue(type)
        pairRef.child("lastUpAt").setValue(System.currentTimeMillis())
        // An empty roomId skips the chat message but still reports the level.
        if (roomId.isNotEmpty()) {
            val msg = mapOf("sender" to "SYSTEM", "senderName" to "SYSTEM",
                "text" to "💕 ارتفعت مستوى العلاقة — المستوى $finalLevel",
                "type" to "cpLevelup", "level" to finalLevel, "timestamp" to System.currentTimeMillis())
            CpManager.database.getReference("rooms").child(roomId)
                .child("chat").push().setValue(msg)
        }
        onLevelUp(finalLevel)
    }
}
