package com.valmerix.app

import android.widget.Toast

/**
 * يعرض خطأ رفع الصورة المتحركة، فقط إن كان الـ Fragment مرفقاً.
 */
class UploadGifErrorCallback(
    private val owner: ProfileFragment
) : (Exception) -> Unit {

    /**
     * Only the isAdded check guards requireContext here.
     */
    override fun invoke(e: Exception) {
        if (owner.isAdded) Toast.makeText(owner.requireContext(),
            L10n.t("❌ فشل رفع الصورة المتحركة") + ": ${e.message}",
            Toast.LENGTH_LONG).show()
    }
}
