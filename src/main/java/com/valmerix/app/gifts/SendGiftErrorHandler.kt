/*
 * Error callback that reports false with a localized message, or does nothing when onResult is
 * null.
 */
package com.valmerix.app.gifts

import com.valmerix.app.L10n

// فشل قراءة المقاعد يُبلَّغ للمرسل.
internal class SendGiftErrorHandler(
    private val onResult: ((Boolean, String) -> Unit)?,
) : (Exception) -> Unit {
    override fun invoke(it: Exception) {
        onResult?.invoke(false, L10n.t("❌ تعذّر قراءة المقاعد"))
    }
}
