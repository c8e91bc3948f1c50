/*
 * Adds the support amount to the pair's counter in a transaction. After a commit, it passes the
 * new total to CpManager.applyCpLevel, which may raise the level.
 */
package com.valmerix.app

import com.valmerix.rvdb.DataSnapshot
import com.valmerix.rvdb.DatabaseError
import com.valmerix.rvdb.DatabaseReference
import com.valmerix.rvdb.MutableData
import com.valmerix.rvdb.Transaction

class CpSupportTransaction(private val amount: Long, private val pairRef: DatabaseReference, private val type: String, private val roomId: String, private val onLevelUp: (Int) -> Unit) : Transaction.Handler {
    override fun doTransaction(current: MutableData): Transaction.Result {
        // A missing or non-numeric counter starts at 0; for example, an empty node plus 50 stores
        // 50.
        val curr = (current.getValue() as? Number)?.toLong() ?: 0L
        current.setValue(curr + amount)
        return Transaction.success(current)
    }

    override fun onComplete(error: DatabaseError?, committed: Boolean, current: DataSnapshot?) {
        // An uncommitted run skips the level check entirely.
        if (!committed) return
        val newSupport = (current?.getValue() as? Number)?.toLong() ?: 0L
        // Falls back to 0 when the committed snapshot has no number.
        CpManager.applyCpLevel(pairRef, type, roomId, newSupport, onLevelUp)
    }
}
