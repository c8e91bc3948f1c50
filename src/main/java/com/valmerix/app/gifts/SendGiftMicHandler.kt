/*
 * Success callback for the room's mic read. It stores the snapshot with cacheMics, then passes it
 * with all gift and target details to sendGiftHandle.
 */
package com.valmerix.app.gifts

import com.valmerix.rvdb.DataSnapshot

// بعد قراءة المايكات: تُخزَّن مؤقتاً ثم يُتابَع الإرسال.
internal class SendGiftMicHandler(
    private val roomId: String,
    private val targetMics: List<Int>,
    private val onResult: ((Boolean, String) -> Unit)?,
    private val senderDisplayId: String,
    private val giftId: String,
    private val name: String,
    private val image: String,
    private val sound: String,
    private val effect: String,
    private val price: Int,
    private val quantity: Int,
    private val targetType: String,
) : (DataSnapshot) -> Unit {
    override fun invoke(micSnap: DataSnapshot) {
        // Caching runs first, so the snapshot is stored before sendGiftHandle does anything with
        // it.
        GiftSender.cacheMics(roomId, micSnap)
        GiftSender.sendGiftHandle(
            targetMics, onResult, roomId, senderDisplayId, giftId, name, image, sound, effect,
            price, quantity, targetType, micSnap,
        )
    }
}
