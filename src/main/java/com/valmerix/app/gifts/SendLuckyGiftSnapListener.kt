/*
 * Second step of a lucky-gift send. Given the mic snapshot, it loads the sender's user record from
 * usersRef. It then hands both snapshots, plus every gift parameter it holds, to
 * LuckySenderSnapshotHandler. A failed user read is reported through SendLuckyGiftErrorListener,
 * so onResult gets false with the localized failure text.
 */
package com.valmerix.app.gifts

import com.valmerix.rvdb.DataSnapshot
import com.valmerix.rvdb.DatabaseReference

internal class SendLuckyGiftSnapListener(
    private val usersRef: DatabaseReference,
    private val senderUid: String,
    private val senderDisplayId: String,
    private val targetMics: List<Int>,
    private val giftId: String,
    private val roomId: String,
    private val image: String,
    private val sound: String,
    private val effect: String,
    private val stake: Long,
    private val quantity: Int,
    private val onResult: (Boolean, String) -> Unit
) : (DataSnapshot) -> Unit {
    override fun invoke(micSnap: DataSnapshot) {
        usersRef.child(senderUid).get().addOnSuccessListener(
            LuckySenderSnapshotHandler(
                senderDisplayId, targetMics, micSnap, giftId, roomId, image, sound, effect,
                senderUid, stake, quantity, onResult
            )
        ).addOnFailureListener(SendLuckyGiftErrorListener(onResult))
    }
}
