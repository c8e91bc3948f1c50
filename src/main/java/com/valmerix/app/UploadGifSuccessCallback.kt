package com.valmerix.app

import android.widget.Toast

/**
 * بعد نجاح رفع الصورة المتحركة: يحفظ رابطها [full]، يصفّر حالة العرض ويعيد
 * تحميل الصورة، ما دام الـ Fragment مرفقاً.
 */
class UploadGifSuccessCallback(
    private val owner: ProfileFragment,
    private val full: String
) : (Unit) -> Unit {

    override fun invoke(it: Unit) {
        // Stops if the fragment is detached, because requireContext would throw.
        if (!owner.isAdded || owner.activity == null) return
        owner.gifAvatarUrl = full
        // Clears the shown state so loadSavedPhoto draws the new URL and doesn't treat it as
        // already shown.
        owner.shownGifUrl  = ""
        owner.showingGif   = false
        owner.loadSavedPhoto()
        Toast.makeText(owner.requireContext(),
            L10n.t("✅ تم رفع الصورة المتحركة ✓"),
            Toast.LENGTH_SHORT).show()
    }
}
