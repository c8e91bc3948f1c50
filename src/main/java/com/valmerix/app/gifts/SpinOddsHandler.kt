/*
 * Receives a gift's loaded odds and immediately starts LuckyGiftPoolManager.spin with them. It
 * forwards the room, gift, sender and receiver data unchanged, while the gift name comes from
 * GiftRepository.arabicName. The outcome goes to a SpinResultListener that holds quantity and
 * stake, so the final message can mention both.
 */
package com.valmerix.app.gifts

import com.valmerix.app.GiftRepository
import com.valmerix.app.LuckyGiftPoolManager

internal class SpinOddsHandler(
    private val roomId: String, private val giftId: String, private val image: String, private val sound: String, private val effect: String,
    private val senderUid: String, private val senderDisplayId: String, private val senderName: String, private val stake: Long,
    private val receiverUids: List<String>, private val targetMics: List<Int>, private val quantity: Int, private val onResult: (Boolean, String) -> Unit
) : (LuckyGiftPoolManager.SpinOdds) -> Unit {
    /**
     * Quantity is not passed to spin itself. It is used only when SpinResultListener formats the
     * message.
     */
    override fun invoke(odds: LuckyGiftPoolManager.SpinOdds) {
                LuckyGiftPoolManager.spin(
                    roomId = roomId, giftId = giftId, giftName = GiftRepository.arabicName(giftId),
                    image = image, sound = sound, effect = effect,
                    senderUid = senderUid, senderDisplayId = senderDisplayId, senderName = senderName,
                    stake = stake, receiverUids = receiverUids, targetMics = targetMics, odds = odds,
                    onResult = SpinResultListener(quantity, onResult, stake)
                )
            }
}
