package com.valmerix.app.gifts

// يُسجَّل فشل الكتابة بدل أن يضيع بصمت.
internal object SeatGiftsWriteFailure : (Exception) -> Unit {
    override fun invoke(it: Exception) {
        // The exception text goes to diagnostics under g239-fail, with no retry.
        GiftSender.diag("g239-fail", it.toString())
    }
}
