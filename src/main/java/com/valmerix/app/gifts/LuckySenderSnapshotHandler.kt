/*
 * Builds the receiver uid list from a snapshot of the room's seats, then hands it to
 * LoadOddsHandler to load odds and spin. A seat with a stored uid is taken directly. Other seats
 * yield an id that UserResolver looks up, with one lookup per id. Every lookup shares a counter
 * and a synchronized result list through SpinUidCollector, and the reply that brings the counter
 * to zero starts the spin. Direct uids come first in the final list, then looked-up uids in reply
 * order.
 */
package com.valmerix.app.gifts

import com.valmerix.app.UserResolver
import com.valmerix.rvdb.DataSnapshot
import java.util.Collections
import kotlin.jvm.internal.Ref

/** يقرأ الـ uid لكل مايك (seat_N/uid). لو مو موجود يبحث عن user بالـ userId أو displayId.
 * ثم يقرأ نِسَب السحب ويلفّ العملية كاملة. */
internal class LuckySenderSnapshotHandler(
    private val senderDisplayId: String, private val targetMics: List<Int>, private val micSnap: DataSnapshot,
    private val giftId: String, private val roomId: String, private val image: String, private val sound: String, private val effect: String,
    private val senderUid: String, private val stake: Long, private val quantity: Int, private val onResult: (Boolean, String) -> Unit
) : (DataSnapshot) -> Unit {
    override fun invoke(senderSnap: DataSnapshot) {
                // A missing name falls back to senderDisplayId, so the spin always receives some
                // sender label.
                val senderName = senderSnap.child("name").value?.toString() ?: senderDisplayId

                val resolvedReceiverUids = mutableListOf<String>()     // uid موجود مباشرة
                val receiverIdsToLookup = mutableListOf<String>()      // displayId بحاجة بحث

                targetMics.forEach { mic ->
                    val seatSnap = micSnap.child("seat_$mic")
                    // A missing uid becomes an empty string, which routes the seat to the lookup
                    // branch.
                    val uid = seatSnap.child("uid").value?.toString() ?: ""
                    if (uid.isNotEmpty()) {
                        resolvedReceiverUids.add(uid)
                    } else {
                        val userId = seatSnap.child("userId").value?.toString() ?: ""
                        // userId wins over displayId, and a seat with neither contributes no
                        // receiver. For example, with mics [1,2,3], where seat_1 has uid "a",
                        // seat_2 has only displayId "d2" and seat_3 is empty, the result is
                        // resolved [a] and lookups [d2].
                        val displayId = userId.ifEmpty { seatSnap.child("displayId").value?.toString() ?: "" }
                        if (displayId.isNotEmpty()) receiverIdsToLookup.add(displayId)
                    }
                }

                val finishSpin = LoadOddsHandler(giftId, roomId, image, sound, effect, senderUid, senderDisplayId, senderName,
                    stake, targetMics, quantity, onResult)

                // With nothing to look up, the spin starts at once with a copy of the direct uids,
                // and no counter is created.
                if (receiverIdsToLookup.isEmpty()) {
                    finishSpin(ArrayList(resolvedReceiverUids))
                    return
                }

                // البحث عن كل uids بالتوازي مع قائمة متزامنة
                val lookedUpUids = Collections.synchronizedList(mutableListOf<String>())

                // The counter starts at the number of lookups, so only the last reply to decrement
                // it reaches zero and starts the spin.
                val pending = Ref.IntRef()
                pending.element = receiverIdsToLookup.size
                receiverIdsToLookup.forEach { displayId ->
                    UserResolver.findUserByDisplayId(GiftSender.db.getReference(), displayId, SpinUidCollector(lookedUpUids, pending, finishSpin, resolvedReceiverUids))
                }
            }
}
