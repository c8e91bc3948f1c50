package com.valmerix.app.gifts

// نتيجة إعادة الإرسال تُتجاهَل.
internal object ResendLastIgnore : (Boolean, String) -> Unit {
    /**
     * Both the success flag and the message are dropped without effect.
     */
    override fun invoke(success: Boolean, message: String) {}
}
