package com.valmerix.app

import android.widget.Toast

/**
 * تأكيد نجاح رفع الصورة الشخصية، فقط إن كان الـ Fragment مرفقاً.
 */
class UploadPhotoSuccessCallback(
    private val owner: ProfileFragment
) : (Unit) -> Unit {

    /**
     * Skips the message when the fragment is detached, because requireContext would throw.
     */
    override fun invoke(it: Unit) {
        if (owner.isAdded) {
            Toast.makeText(owner.requireContext(),
                L10n.t("تم رفع الصورة للسيرفر ✓"), Toast.LENGTH_SHORT).show()
        }
    }
}
