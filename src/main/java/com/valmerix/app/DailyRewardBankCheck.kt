/*
 * Checks whether the admin bank can pay a daily reward before any coins move. If the bank's coin
 * value is below the reward, it shows a toast and stops. Otherwise it starts a transaction on
 * adminBank/coins that carries the claim details forward.
 */
package com.valmerix.app

import android.app.AlertDialog
import android.content.Context
import android.widget.Toast
import com.valmerix.rvdb.DataSnapshot
import com.valmerix.rvdb.RvDatabase

internal class DailyRewardBankCheck(
    private val reward: Long,
    private val ctx: Context,
    private val db: RvDatabase,
    private val uid: String,
    private val todayStr: String,
    private val nextStreak: Int,
    private val dialog: AlertDialog
) : (DataSnapshot) -> Unit {
    override fun invoke(bankSnap: DataSnapshot) {
        // A missing or non-numeric bank value counts as zero. This read is only a precheck, so the
        // transaction checks the balance again against the value it actually changes.
        val bankCoins = (bankSnap.value as? Number)?.toLong() ?: 0L
        if (bankCoins < reward) {
            Toast.makeText(ctx, "🚫 رصيد بنك المكافآت غير كافٍ حالياً!", Toast.LENGTH_LONG).show()
            return
        }
        db.getReference("adminBank").child("coins").runTransaction(
            DailyRewardTransactionHandler(reward, db, uid, ctx, todayStr, nextStreak, dialog)
        )
    }
}
