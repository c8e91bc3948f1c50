/*
 * First step of a private gift. It checks the sender's coin balance from a snapshot, takes the
 * price through a coins transaction, then reads the receiver and hands off to
 * SendPrivateGiftReceiverListener. A failed check or an unpaid transaction ends in onResult(false,
 * shortage).
 */
package com.valmerix.app.gifts

import com.valmerix.app.Gift
import com.valmerix.app.PayCoinsTransactionHandler
import com.valmerix.rvdb.DataSnapshot
import com.valmerix.rvdb.DatabaseReference
import com.valmerix.rvdb.ServerValue

internal class SendPrivateGiftSenderListener(
    private val gift: Gift,
    private val onResult: (Boolean, String) -> Unit,
    private val senderRef: DatabaseReference,
    private val receiverRef: DatabaseReference,
    private val senderUid: String,
    private val receiverUid: String
) : (DataSnapshot) -> Unit {
    override fun invoke(senderSnap: DataSnapshot) {
        // A missing or non-numeric coins value counts as 0. For example, coins 30 with a 50-coin
        // gift fails here before any write.
        val coins = (senderSnap.child("coins").value)?.toString()?.toLongOrNull() ?: 0L
        val price = gift.price.toLong()
        val shortage = "❌ رصيدك غير كافٍ، يلزم ${gift.price} كوينز"
        if (coins < price) {
            onResult(false, shortage)
            return
        }
        // Taken in a transaction, so two gifts at once can't both pass on the same balance.
        senderRef.child("coins").runTransaction(PayCoinsTransactionHandler(price) { paid ->
            if (!paid) { onResult(false, shortage); return@PayCoinsTransactionHandler }

            receiverRef.get().addOnSuccessListener(
                SendPrivateGiftReceiverListener(
                    receiverRef, price, senderRef, gift, senderUid, receiverUid, senderSnap, onResult
                )
            ).addOnFailureListener {
                // The coins were already taken, so a failed receiver read puts the price back
                // before failure is reported.
                senderRef.child("coins").setValue(ServerValue.increment(price))
                SendPrivateGiftErrorListener(onResult)(it)
            }
        })
    }
}
