package com.valmerix.app.gifts

// يُسجَّل فشل كتابة الهدية بدل أن يضيع بصمت.
internal object GiftRecordWriteFailure : (Exception) -> Unit {
    override fun invoke(exception: Exception) {
        // Logged under g185-fail with the exception text; nothing is retried.
        GiftSender.diag("g185-fail", exception.toString())
    }
}
