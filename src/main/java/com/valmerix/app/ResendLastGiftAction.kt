package com.valmerix.app

// زر الكومبو: إعادة إرسال آخر هدية
object ResendLastGiftAction : () -> Unit {
    /**
     * Stateless singleton that delegates fully to GiftSender.resendLast.
     */
    override fun invoke() {
        com.valmerix.app.gifts.GiftSender.resendLast()
    }
}
