/*
 * Turns a spin outcome into a message and forwards it, with true only on a win.
 */
package com.valmerix.app.gifts

/** ResultCallback — يحول فوز/خسارة لرسالة. */
internal class SpinResultListener(
    private val quantity: Int, private val onResult: (Boolean, String) -> Unit, private val stake: Long
) : (Boolean, Int, Long, Long) -> Unit {
    override fun invoke(win: Boolean, multi: Int, winAmount: Long, newCoins: Long) {
                val qtyMark = if (quantity > 1) "×$quantity" else ""
                // A balance of zero or less is omitted. For example, newCoins 1200 appends the
                // balance, while 0 appends nothing.
                val balanceMark = if (newCoins > 0L) " • رصيدك $newCoins 🪙" else ""
                if (win) {
                    onResult(true, "🎰 ربحت $winAmount 🪙 (×$multi من $stake$qtyMark)${balanceMark}")
                } else {
                    onResult(false, "🎰 ما ربحت — $stake 🪙${balanceMark}")
                }
            }
}
