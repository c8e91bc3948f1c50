/*
 * Runs a database transaction on the sender's balance: doTransaction subtracts totalCost or
 * aborts, and onComplete routes the outcome. The shared abortedReason reference lets doTransaction
 * tell onComplete why it aborted. On commit, control passes to
 * SendGiftRecordHandler.writeGiftAfterDeduction with the mic snapshot; errors and aborts reach
 * onResult as failures.
 */
package com.valmerix.app.gifts

import com.valmerix.app.L10n
import com.valmerix.rvdb.DataSnapshot
import com.valmerix.rvdb.DatabaseError
import com.valmerix.rvdb.MutableData
import com.valmerix.rvdb.Transaction

import kotlin.jvm.internal.Ref

// يخصم التكلفة من رصيد المرسل، ثم تُكتب الهدية عند نجاح الخصم.
internal class SendGiftTxnHandler(
    private val totalCost: Long,
    private val abortedReason: Ref.ObjectRef<String?>,
    private val onResult: ((Boolean, String) -> Unit)?,
    private val giftId: String,
    private val senderDisplayId: String,
    private val senderName: String,
    private val name: String,
    private val image: String,
    private val sound: String,
    private val effect: String,
    private val price: Int,
    private val quantity: Int,
    private val targetType: String,
    private val targetMics: List<Int>,
    private val roomId: String,
    private val senderUid: String,
    private val micSnap: DataSnapshot,
) : Transaction.Handler {
    override fun doTransaction(md: MutableData): Transaction.Result {
        // A missing or non-numeric balance counts as 0, so any positive cost aborts.
        val balance = try {
            (md.value as? Number)?.toLong() ?: 0L
        } catch (e: Exception) {
            0L
        }
        // For example, a balance of 500 with totalCost 300 writes 200, while a balance of 200
        // aborts.
        if (balance < totalCost) {
            abortedReason.element = "insufficient"
            return Transaction.abort()
        }
        md.value = balance - totalCost
        return Transaction.success(md)
    }

    override fun onComplete(error: DatabaseError?, committed: Boolean, snapshot: DataSnapshot?) {
        // A database error takes precedence over the committed flag and gives the generic failure.
        if (error != null) {
            onResult?.invoke(false, L10n.t("❌ فشل الإرسال"))
            return
        }
        if (committed) {
            SendGiftRecordHandler.writeGiftAfterDeduction(
                giftId, senderDisplayId, senderName, name, image, sound, effect, price, quantity,
                totalCost, targetType, targetMics, roomId, senderUid, micSnap, onResult
            )
            return
        }
        // Only the insufficient case names the required amount in its message.
        if (abortedReason.element == "insufficient") {
            onResult?.invoke(false, "❌ رصيدك غير كافٍ، يلزم $totalCost 🪙")
        } else {
            onResult?.invoke(false, L10n.t("❌ فشل الإرسال"))
        }
    }
}
