/*
 * Defers the odds load until the receiver uids are known. When invoked with those uids, it asks
 * LuckyGiftPoolManager for this gift's odds and passes a SpinOddsHandler that carries every gift
 * and sender field plus the uids.
 */
package com.valmerix.app.gifts

import com.valmerix.app.LuckyGiftPoolManager

/** يقرأ نِسَب السحب للهدية ثم يلفّ العملية كاملة. يستدعيه LuckySenderSnapshotHandler. */
internal class LoadOddsHandler(
    private val giftId: String, private val roomId: String, private val image: String, private val sound: String, private val effect: String,
    private val senderUid: String, private val senderDisplayId: String, private val senderName: String, private val stake: Long,
    private val targetMics: List<Int>, private val quantity: Int, private val onResult: (Boolean, String) -> Unit
) : (List<String>) -> Unit {
    /**
     * Receiver uids are not a constructor field because they arrive only here: directly from
     * LuckySenderSnapshotHandler, or from the SpinUidCollector whose lookup finishes last.
     */
    override fun invoke(receiverUids: List<String>) {
                LuckyGiftPoolManager.loadOdds(
                    giftId,
                    SpinOddsHandler(
                        roomId, giftId, image, sound, effect,
                        senderUid, senderDisplayId, senderName, stake,
                        receiverUids, targetMics, quantity, onResult
                    )
                )
            }
}
