/*
 * Moves a gift's value from sender to receiver. It reads the sender's balance, then reads the
 * receiver, then deducts the coins through a transaction, and only then credits diamonds, counters
 * and support totals and recalculates both users' levels. Each step runs inside the success
 * callback of the step before it. onResult gets false on a short balance, a failed receiver read,
 * or a transaction that reports no payment. It gets true only after every credit write has been
 * issued. The credits are separate increment writes outside the transaction. recalcLevel rereads a
 * user and raises the stored level when the computed one is higher.
 */
package com.valmerix.app

import com.valmerix.rvdb.RvDatabase
import com.valmerix.rvdb.ServerValue

/**
 * Gift flow: sender coins, receiver diamonds, supportSent/supportReceived, economy/transactions.
 */
object CoinsEngine {
    internal val db = RvDatabase.getInstance()

    fun processGift(senderId: String, targetUserId: String, gift: Gift, onResult: (success: Boolean) -> Unit) {
        val senderRef = db.getReference("users").child(senderId)
        val targetRef = db.getReference("users").child(targetUserId)
        senderRef.get().addOnSuccessListener { senderSnap ->
            val coins = senderSnap.child("coins").value.toString().toIntOrNull() ?: 0
            if (coins < gift.price) {
                onResult(false)
                return@addOnSuccessListener
            }
            targetRef.get().addOnSuccessListener { targetSnap ->
                // Taken in a transaction, so two gifts at once can't both pass on the same balance.
                senderRef.child("coins").runTransaction(PayCoinsTransactionHandler(gift.price.toLong()) { paid ->
                    if (!paid) { onResult(false); return@PayCoinsTransactionHandler }
                    // Each coin of price becomes 100 diamonds: a price of 5 adds 500 to this total
                    // and 500 again to one source field below.
                    targetRef.child("diamonds").setValue(ServerValue.increment(gift.price * 100L))
                    val userType = targetSnap.child("userType").value?.toString() ?: "user"
                    // Uses the receiver snapshot read before payment. Any type but "host" counts
                    // as outside, including "agent" and a missing field read as "user".
                    val diamondField = if (userType == "host") "diamondsFromAgency" else "diamondsFromOutside"
                    targetRef.child(diamondField).setValue(ServerValue.increment(gift.price * 100L))
                    if (userType == "host" || userType == "agent") {
                        RankEngine.trackIncomeForAgencyMember(targetSnap, gift.price * 100L)
                    }
                    db.getReference("economy").child("transactions").push().setValue(mapOf(
                        "amount" to gift.price,
                        "from" to senderId,
                        "to" to targetUserId,
                        "type" to "gift",
                        "timestamp" to System.currentTimeMillis(),
                    ))
                    senderRef.child("giftsSent").setValue(ServerValue.increment(1L))
                    targetRef.child("giftsReceived").setValue(ServerValue.increment(1L))
                    val supportAmount = gift.price * 100L
                    senderRef.child("supportSent").setValue(ServerValue.increment(supportAmount))
                    targetRef.child("supportReceived").setValue(ServerValue.increment(supportAmount))
                    recalcLevel(senderId)
                    recalcLevel(targetUserId)
                    onResult(true)
                })
            }.addOnFailureListener { onResult(false) }
        }
    }

    internal fun recalcLevel(uid: String) {
        db.getReference("users").child(uid).get().addOnSuccessListener { snap ->
            fun longChild(key: String): Long {
                val v = snap.child(key).value
                return when (v) {
                    is Number -> v.toLong()
                    else -> v.toString().toDoubleOrNull()?.toLong() ?: 0L
                }
            }
            val createdAt = snap.child("createdAt").value?.toString()?.toLongOrNull()
                ?: System.currentTimeMillis()
            val calc = LevelEngine.calculate(
                createdAt = createdAt,
                supportSent = longChild("supportSent"),
                supportReceived = longChild("supportReceived"),
            )
            // An absent bonus becomes the string "null", which parses to 0.
            val bonusUsers = snap.child("levelBonus").value.toString().toIntOrNull() ?: 0
            val finalLevel = calc.level + bonusUsers
            val current = snap.child("level").value?.let {
                when (it) {
                    is Number -> it.toInt()
                    else -> it.toString().toDoubleOrNull()?.toInt()
                }
            }
            // Level only ever increases.
            if (current == null || finalLevel > current) {
                // A stored 7 with a computed 9 writes 9, and a stored 9 with a computed 8 writes
                // nothing. With no stored level, the computed one is written.
                db.getReference("users").child(uid).child("level").setValue(maxOf(current ?: finalLevel, finalLevel))
            }
        }
    }
}
