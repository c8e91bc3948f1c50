package com.valmerix.app.gifts

// يُسجَّل نجاح كتابة الهدية في سجل المستلم.
internal class AddReceiverGiftSuccess(private val displayId: String) : (Unit) -> Unit {
    /**
     * Runs only after the gift entry is stored, and only logs the display id.
     */
    override fun invoke(it: Unit) {
        GiftSender.diag("g340-ok", displayId)
    }
}
