package com.valmerix.app

import android.widget.Toast

/**
 * يُعلم المستخدم إذا فشل رفع الصورة، فقط إن كان الـ Fragment مرفقاً.
 */
class UploadPhotoErrorCallback(
    private val owner: ProfileFragment
) : (Exception) -> Unit {

    /**
     * Skips the message when the fragment is detached, because requireContext would throw.
     */
    override fun invoke(e: Exception) {
        if (owner.isAdded) Toast.makeText(owner.requireContext(),
            "فشل الرفع: ${e.message}", Toast.LENGTH_LONG).show()
    }
}
