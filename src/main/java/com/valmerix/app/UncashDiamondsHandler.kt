package com.valmerix.app

import android.widget.Toast
import com.valmerix.rvdb.DataSnapshot
import com.valmerix.rvdb.DatabaseError
import com.valmerix.rvdb.MutableData
import com.valmerix.rvdb.Transaction

/**
 * معالج معاملة "تحويل الماس إلى كوينز" (uncash) داخل [ProfileFragment].
 *
 * يقرأ رصيدي الماس والكوينز من الـ mutableData، فإذا لم تتوفر ماس كافية يُجهض
 * المعاملة (`abort`)؛ وإلا يخصم الماس ويضيف الكوينز المكافئة.
 */
class UncashDiamondsHandler(
    private val diamondAmount: Long,
    private val coinReward:    Long,
    private val owner:         ProfileFragment,
    private val uid:           String
) : Transaction.Handler {

    /**
     * A missing or non-numeric balance counts as 0.
     */
    override fun doTransaction(mutableData: MutableData): Transaction.Result {
        val curDiamonds = mutableData.child("diamonds").value?.toString()?.toLongOrNull() ?: 0L
        val curCoins    = mutableData.child("coins").value?.toString()?.toLongOrNull() ?: 0L
        // Aborts without writing when there are too few diamonds. The commit then shows the
        // insufficient-balance message.
        if (curDiamonds < diamondAmount) return Transaction.abort()
        // Example: diamonds 500, coins 40, diamondAmount 300, coinReward 30. After the
        // transaction, diamonds is 200 and coins is 70.
        mutableData.child("diamonds").setValue(curDiamonds - diamondAmount)
        mutableData.child("coins").setValue(curCoins + coinReward)
        return Transaction.success(mutableData)
    }

    /**
     *  - إذا نجحت المعاملة ـ يُضاف سجل إلى economy/transactions + Toast نجاح.
     *  - وإلا ـ يُظهر Toast الرصيد غير الكافي.
     */
    override fun onComplete(
        error: DatabaseError?,
        committed: Boolean,
        currentData: DataSnapshot?
    ) {
        // Any result that did not commit shows the insufficient-balance message, including a
        // database error.
        if (committed) {
            // The log entry is a separate write after the commit. Its timestamp comes from the
            // device clock, and from and to are both the same user.
            owner.db.child("economy").child("transactions").push().setValue(
                mapOf("amount" to coinReward, "from" to uid, "to" to uid,
                    "type" to "uncash_diamond", "diamonds" to diamondAmount,
                    "timestamp" to System.currentTimeMillis())
            )
            if (owner.isAdded) Toast.makeText(owner.requireContext(),
                "💎 حوّلت $diamondAmount ألماسة إلى $coinReward كوينزة 🪙",
                Toast.LENGTH_LONG).show()
        } else {
            if (owner.isAdded) Toast.makeText(owner.requireContext(),
                L10n.t("❌ رصيد الألماس غير كافٍ"),
                Toast.LENGTH_SHORT).show()
        }
    }
}
