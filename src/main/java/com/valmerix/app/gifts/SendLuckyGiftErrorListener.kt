/*
 * Turns any lucky-gift send failure into onResult(false, localized message) and discards the
 * exception.
 */
package com.valmerix.app.gifts

import com.valmerix.app.L10n

internal class SendLuckyGiftErrorListener(
    private val onResult: (Boolean, String) -> Unit
) : (Exception) -> Unit {
    override fun invoke(it: Exception) {
        onResult(false, L10n.t("❌ فشل الإرسال"))
    }
}
