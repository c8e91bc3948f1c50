/*
 * Handles a failed name change: a message containing reserved_name gets the reserved-name hint,
 * and any other or null message gets a generic one. A toast is shown only while the fragment has a
 * context.
 */
package com.valmerix.app

import android.widget.Toast

internal class ProfileNameChangeFailed(
    private val fragment: ProfileFragment,
) : (Exception) -> Unit {
    override fun invoke(e: Exception) {
        val reserved = (e.message ?: "").contains("reserved_name")
        val msg = if (reserved)
            L10n.t("هذا الاسم محجوز 🔒 — اختار اسم غير محجوز")
        else
            L10n.t("تعذّر تغيير الاسم")
        val ctx = fragment.context ?: return
        Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show()
    }
}
