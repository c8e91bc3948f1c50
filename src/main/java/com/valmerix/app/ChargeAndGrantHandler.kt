/*
 * Runs a coin deduction as a database transaction: doTransaction subtracts the price or aborts,
 * and marks a low balance in the shared BooleanRef. onComplete then reads that flag to choose
 * between a low-balance toast and the failure toasts.
 */
package com.valmerix.app

import android.widget.Toast
import com.valmerix.rvdb.DataSnapshot
import com.valmerix.rvdb.DatabaseError
import com.valmerix.rvdb.MutableData
import com.valmerix.rvdb.Transaction

/** Coin-charge transaction: atomically deducts the price, or aborts when the balance is too low.
 *  On commit runs `onCommitted`; otherwise shows the toast matching the failure. */
internal class ChargeAndGrantHandler(
    private val price: Long,
    private val abortedInsufficient: kotlin.jvm.internal.Ref.BooleanRef,
    private val onCommitted: () -> Unit,
    private val fragment: StoreFragment
) : Transaction.Handler {
    override fun doTransaction(currentData: MutableData): Transaction.Result {
        // A missing or non-numeric balance counts as 0, so any positive price aborts.
        val balance = (currentData.getValue() as? Number)?.toLong() ?: 0L
        return if (balance < price) {
            abortedInsufficient.element = true
            // For example, a balance of 50 with a price of 80 aborts, while a balance of 100
            // commits 20.
            Transaction.abort()
        } else { currentData.setValue(balance - price); Transaction.success(currentData) }
    }
    override fun onComplete(error: DatabaseError?, committed: Boolean, snapshot: DataSnapshot?) {
        when {
            committed -> onCommitted()
            // Once the charge is committed, the fragment is not needed. Otherwise a detached
            // fragment gets no toast, because requireContext would throw.
            !fragment.isAdded -> Unit
            error != null -> Toast.makeText(fragment.requireContext(), L10n.t("❌ عملية فشلت — حاول مرة ثانية"), Toast.LENGTH_SHORT).show()
            abortedInsufficient.element -> Toast.makeText(fragment.requireContext(), L10n.t("ما يكفيك كوينز 🪙"), Toast.LENGTH_SHORT).show()
            else -> Toast.makeText(fragment.requireContext(), L10n.t("❌ تعذّر الخصم — حاول مرة ثانية"), Toast.LENGTH_SHORT).show()
        }
    }
}
