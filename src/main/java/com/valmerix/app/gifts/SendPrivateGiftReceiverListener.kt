/*
 * Final step of a private gift, run after the sender's coins have already been taken. It credits
 * the receiver, bumps both users' gift counters and logs an economy transaction. It then posts a
 * gift message into the pair's chat and reports success with the receiver's name, or "User" when
 * none is stored. Each counter write is a separate server-side increment, so the writes are not
 * applied as one unit.
 */
package com.valmerix.app.gifts

import com.valmerix.app.ChatPair
import com.valmerix.app.Gift
import com.valmerix.app.GiftRepository
import com.valmerix.app.RankEngine
import com.valmerix.rvdb.DataSnapshot
import com.valmerix.rvdb.DatabaseReference
import com.valmerix.rvdb.ServerValue

internal class SendPrivateGiftReceiverListener(
    private val receiverRef: DatabaseReference,
    private val price: Long,
    private val senderRef: DatabaseReference,
    private val gift: Gift,
    private val senderUid: String,
    private val receiverUid: String,
    private val senderSnap: DataSnapshot,
    private val onResult: (Boolean, String) -> Unit
) : (DataSnapshot) -> Unit {
    override fun invoke(receiverSnap: DataSnapshot) {
        val receiverName = (receiverSnap.child("name").value)?.toString() ?: "User"
        // The receiver-side credit is price × 100, so a 50-coin gift adds 5000 to diamonds,
        // diamondsFromPrivate and supportReceived, and the sender's supportSent.
        receiverRef.child("diamonds").setValue(ServerValue.increment(price * 100))
        receiverRef.child("diamondsFromPrivate").setValue(ServerValue.increment(price * 100))
        receiverRef.child("giftsReceived").setValue(ServerValue.increment(1))
        senderRef.child("giftsSent").setValue(ServerValue.increment(1))
        senderRef.child("supportSent").setValue(ServerValue.increment(price * 100))
        receiverRef.child("supportReceived").setValue(ServerValue.increment(price * 100))
        RankEngine.trackIncomeForAgencyMember(receiverSnap, price * 100)

        // The ledger entry stores gift.price itself, not the ×100 credit.
        GiftSender.db.getReference("economy").child("transactions").push().setValue(mapOf(
            "amount" to gift.price,
            "from" to senderUid,
            "to" to receiverUid,
            "type" to "private_gift",
            "timestamp" to System.currentTimeMillis()
        ))

        val chatId = ChatPair.id(senderUid, receiverUid)
        val chatRef = GiftSender.db.getReference("chats").child(chatId)
        // push() only reserves a fresh key. The message and the chat meta share one timestamp, so
        // the meta matches the latest message; meta is overwritten on every gift.
        chatRef.child("messages").push().let { msgRef ->
            val key = msgRef.key ?: return
            val ts = System.currentTimeMillis()
            chatRef.child("messages").child(key).setValue(mapOf(
                "senderUid" to senderUid,
                "senderDisplayId" to ((senderSnap.child("displayId").value)?.toString() ?: ""),
                "text" to "🎁 أرسل ${GiftRepository.arabicName(gift.id)}",
                "timestamp" to ts
            ))
            chatRef.child("meta").setValue(mapOf(
                "a" to senderUid,
                "b" to receiverUid,
                "lastText" to "🎁 هدية خاصة",
                "timestamp" to ts
            ))
        }
        onResult(true, "🎁 أرسلت ${GiftRepository.arabicName(gift.id)} إلى $receiverName")
    }
}
