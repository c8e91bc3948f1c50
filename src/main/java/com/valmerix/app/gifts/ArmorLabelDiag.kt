package com.valmerix.app.gifts

// يُرسل العلامة إلى قناة التشخيص بمفتاح "http".
internal object ArmorLabelDiag : (String) -> Unit {
    /**
     * Returns nothing, so the caller never learns whether sending worked.
     */
    override fun invoke(label: String) {
        GiftSender.fireDiag("http", label)
    }
}
