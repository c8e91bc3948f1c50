/*
 * Deducts the reward from the admin bank inside a transaction. On commit it reads the user's coins
 * and hands the credit to DailyRewardCoinsUpdater. The balance test sits in doTransaction, so it
 * judges the same value it modifies rather than the earlier precheck read. In onComplete, a
 * reported DatabaseError gets a different toast from an abort without an error, which happens when
 * the balance is too small.
 */
package com.valmerix.app

import android.app.AlertDialog
import android.content.Context
import android.widget.Toast
import com.valmerix.rvdb.DataSnapshot
import com.valmerix.rvdb.DatabaseError
import com.valmerix.rvdb.MutableData
import com.valmerix.rvdb.RvDatabase
import com.valmerix.rvdb.Transaction

class DailyRewardTransactionHandler(
    private val reward: Long,
    private val db: RvDatabase,
    private val uid: String,
    private val ctx: Context,
    private val todayStr: String,
    private val nextStreak: Int,
    private val dialog: AlertDialog
) : RoomsFragment.AmountTransactionHandler(reward) {
    override fun doTransaction(currentData: MutableData): Transaction.Result {
        // A null node reads as zero, which aborts the transaction for any positive reward. For
        // example, with bank 300 and reward 500 the transaction aborts.
        val bank = currentData.getValue(Long::class.java) ?: 0L
        if (bank >= reward) {
            currentData.setValue(bank - reward)
            return Transaction.success(currentData)
        }
        return Transaction.abort()
    }

    override fun onComplete(
        error: DatabaseError?,
        committed: Boolean,
        snapshot: DataSnapshot?
    ) {
        if (committed) {
            db.getReference("users").child(uid).child("coins").get()
                .addOnSuccessListener(DailyRewardCoinsUpdater(db, uid, reward, todayStr, nextStreak, ctx, dialog))
        } else if (error != null) {
            Toast.makeText(ctx, "❌ فشل الاستلام", Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(ctx, "❌ فشل الاستلام (رصيد البنك غير كافٍ)", Toast.LENGTH_SHORT).show()
        }
    }
}
