/*
 * Handles the sender's user snapshot for a regular gift. It computes the cost and either deducts
 * coins through a transaction on users/<key>/coins or, when the cost is not positive, goes
 * straight to writeGiftAfterDeduction. That method records the gift under the room, adds room
 * support points, increments the sender's supportSent and posts a chat line. It then updates each
 * targeted seat, credits each distinct receiver and reports success. The database writes are
 * issued with failure listeners, but onResult is called right after issuing them, not after they
 * complete.
 */
package com.valmerix.app.gifts

import com.valmerix.app.L10n
import com.valmerix.app.RoomLevelEngine
import com.valmerix.rvdb.DataSnapshot
import com.valmerix.rvdb.ServerValue
import kotlin.jvm.internal.Ref

/** يقرأ بيانات المرسل، يخصم الكوينز بمعاملة، ثم يسجّل الهدية + نقاط الغرفة + زيادة الدعم + يُصدر النتيجة النهائية. */
internal class SendGiftRecordHandler(
    private val senderDisplayId: String, private val price: Int, private val quantity: Int,
    private val targetMics: List<Int>, private val onResult: ((Boolean, String) -> Unit)?,
    private val giftId: String, private val name: String, private val image: String, private val sound: String,
    private val effect: String, private val targetType: String, private val roomId: String,
    private val micSnap: DataSnapshot
) : (DataSnapshot?) -> Unit {
    override fun invoke(snapshot: DataSnapshot?) {
                val key = snapshot?.key
                // A null snapshot or key ends here with a failure message, before any coins are
                // touched.
                if (snapshot == null || key == null) { onResult?.invoke(false, L10n.t("❌ فشل الإرسال")); return }
                val senderName = snapshot.child("name").value?.toString() ?: senderDisplayId
                val unitCost = price.toLong() * quantity
                // For example, price 100, quantity 3 and two mics give a unitCost of 300 and a
                // totalCost of 600. Converting price to Long first keeps the products from
                // overflowing Int.
                val totalCost = unitCost * targetMics.size   // سعر × كمية × عدد المقاصد
                val coinsRef = GiftSender.db.getReference("users").child(key).child("coins")

                // A cost of zero or less, such as a free gift or an empty targetMics, skips the
                // coin transaction entirely.
                if (totalCost <= 0L) writeGiftAfterDeduction(giftId, senderDisplayId, senderName, name, image, sound, effect, price, quantity, totalCost, targetType, targetMics, roomId, key, micSnap, onResult)
                else {
                    // The holder is shared with SendGiftTxnHandler and is set to an empty string
                    // before the transaction runs.
                    val abortedReason = Ref.ObjectRef<String?>()
                    abortedReason.element = ""
                    coinsRef.runTransaction(SendGiftTxnHandler(totalCost, abortedReason, onResult, giftId, senderDisplayId, senderName, name, image, sound, effect, price, quantity, targetType, targetMics, roomId, key, micSnap))
                }
            }

    companion object {
        internal fun writeGiftAfterDeduction(
            giftId: String, senderDisplayId: String, senderName: String,
            name: String, image: String, sound: String, effect: String,
            price: Int, quantity: Int, totalCost: Long, targetType: String,
            targetMics: List<Int>, roomId: String, senderUid: String,
            micSnap: DataSnapshot,
            onResult: ((Boolean, String) -> Unit)?
        ) {
            // This one map is reused for the room gift record, each seat's gift entry, room
            // support and every receiver credit.
            val gift = hashMapOf<String, Any?>(
                "giftId" to giftId, "senderDisplayId" to senderDisplayId, "senderName" to senderName,
                "name" to name, "image" to image, "sound" to sound, "effect" to effect,
                "price" to price, "quantity" to quantity, "totalCost" to totalCost,
                "targetType" to targetType, "targetMics" to targetMics,
                "timestamp" to System.currentTimeMillis()
            )
            val giftsRef = GiftSender.db.getReference("rooms").child(roomId).child("gifts")
            var pushedKey: String? = null; var pushError: Throwable? = null
            // Key generation is guarded. A thrown error or a null key is logged under g185-key
            // instead of aborting.
            try { pushedKey = giftsRef.push().key } catch (t: Throwable) { pushError = t }
            if (pushedKey == null) GiftSender.diag("g185-key", pushError?.toString() ?: "key-null")
            val giftKey = pushedKey
            // This is called even when giftKey is null.
            GiftSender.markLocalGift(giftKey)
            // Without a key, the gift record and the per-seat gift entries are skipped. Support,
            // supportSent, chat, seat totals and receiver credits still happen.
            if (giftKey != null) {
                try { // فشل الحفظ يُسجَّل بدل ما يختفي بصمت
                giftsRef.child(giftKey).setValue(gift)
                    .addOnFailureListener(GiftRecordWriteFailure)
                    .addOnSuccessListener {
                        GiftSender.diag("g185-ok", "$giftId|$senderDisplayId|$totalCost|" + targetMics.joinToString(","))
                    }
                } catch (t: Throwable) { GiftSender.diag("g185-sync", t.toString()) }
            }

            // ✅ إضافة نقاط دعم الغرفة مع تفاصيل الهدية (لو انحفظت)
            RoomLevelEngine.trackGiftSupport(GiftSender.db.getReference(), roomId, totalCost, 1L, giftKey, if (giftKey != null) gift else null)

            // ✅ زيادة كوينز "الدعم المرسل" (supportSent) للمرسل
            GiftSender.db.getReference("users").child(senderUid).child("supportSent").setValue(ServerValue.increment(totalCost))

            // رسالة شات جماعية
            val receiverNames = targetMics.map { mic ->
                val s = micSnap.child("seat_$mic")
                // For chat, a seat is labelled by name, then displayId, then userId. Seats with
                // none of these are dropped by the blank filter.
                s.child("name").value?.toString()
                    ?: s.child("displayId").value?.toString()
                    ?: s.child("userId").value?.toString()
                    ?: ""
            }.filter { it.isNotBlank() }
            val giftLabel = GiftSender.giftChatName(giftId, name)
            val chatText = buildString {
                append("🎁 أرسل $giftLabel")
                if (receiverNames.isNotEmpty()) {
                    append(" إلى ")
                    // With more than three names, only the first three are listed, followed by the
                    // remaining count. For example, five receivers give three names plus the
                    // number 2.
                    if (receiverNames.size <= 3) append(receiverNames.joinToString("، "))
                    else { append(receiverNames.take(3).joinToString("، ")); append(" و"); append(receiverNames.size - 3); append(" آخرين") }
                }
            }
            GiftSender.db.getReference("rooms").child(roomId).child("chat").push().setValue(hashMapOf(
                "sender" to senderDisplayId, "senderName" to senderName,
                "text" to chatText, "timestamp" to System.currentTimeMillis()
            ))

            // دعم المستقبلين + إحصاءات المايكات
            val roomMicData = mutableMapOf<String, Any>()
            // Keying the map by the id itself removes duplicates, so a user on two targeted seats
            // is credited once at the receiver level.
            val receiverIds = mutableMapOf<String, String>()  // معرّف المستقبل بدون تكرار
            targetMics.forEach { mic ->
                val seatSnap = micSnap.child("seat_$mic")
                // Here displayId is preferred over userId, and name is not used, unlike the chat
                // label.
                val seatUserId = seatSnap.child("displayId").value?.toString()
                    ?: seatSnap.child("userId").value?.toString()
                    ?: ""
                if (giftKey != null) roomMicData["seat_$mic/gifts/$giftKey"] = gift
                // Each seat is incremented by price × quantity, not totalCost. For example, 100 ×
                // 3 adds 300 to each of two seats, while totalCost is 600.
                roomMicData["seat_$mic/giftsReceived"] = ServerValue.increment(price.toLong() * quantity)
                if (seatUserId.isNotEmpty()) receiverIds[seatUserId] = seatUserId
            }
            // The map is empty only when targetMics is empty.
            if (roomMicData.isNotEmpty()) {
                try { // فشل كتابة المايكات يُسجَّل بدل ما يختفي بصمت
                    GiftSender.db.getReference("rooms").child(roomId).child("mics")
                        .updateChildren(roomMicData)
                        .addOnFailureListener(SeatGiftsWriteFailure)
                        .addOnSuccessListener {
                            GiftSender.diag("g239-ok", targetMics.joinToString(","))
                        }
                } catch (t: Throwable) { GiftSender.diag("g239-sync", t.toString()) }
            }
            // Each distinct receiver id gets price × quantity together with the gift map.
            for (rId in receiverIds.values) GiftSender.addReceiverGift(rId, price.toLong() * quantity, gift)

            // رسالة نجاح — مع ذكر الكمية × لو > 1
            val successMsg = when {
                // The quantity is shown only when it is above 1.
                quantity > 1 -> "🎁 انرسلت $quantity × ${GiftSender.giftChatName(giftId, name)}"
                else         -> "🎁 انرسلت ${GiftSender.giftChatName(giftId, name)}"
            }
            // Success is reported immediately, so a later write failure surfaces only through the
            // diag listeners.
            onResult?.invoke(true, successMsg)
        }
    }
}
