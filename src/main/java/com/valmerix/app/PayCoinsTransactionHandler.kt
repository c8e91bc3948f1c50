/*
 * Debits amount from a coin balance in a database transaction and tells cb whether it committed.
 */
package com.valmerix.app

import com.valmerix.rvdb.DataSnapshot
import com.valmerix.rvdb.DatabaseError
import com.valmerix.rvdb.MutableData
import com.valmerix.rvdb.Transaction

class PayCoinsTransactionHandler(
    private val amount: Long,
    private val cb: (Boolean) -> Unit
) : Transaction.Handler {
    override fun doTransaction(currentData: MutableData): Transaction.Result {
        // A missing or non-numeric balance counts as zero.
        val coins = (currentData.value as? Number)?.toLong() ?: 0L
        // Aborting leaves the balance unchanged: 50 coins with amount 100 aborts, while 150 coins
        // becomes 50.
        if (coins < amount) return Transaction.abort()
        currentData.value = coins - amount
        return Transaction.success(currentData)
    }
    override fun onComplete(error: DatabaseError?, committed: Boolean, snapshot: DataSnapshot?) {
        cb(committed)
    }
}
