/*
 * Opens OtherProfileActivity for the user snapshot found by a search query, or shows a short
 * localized toast when that snapshot does not exist.
 */
package com.valmerix.app

import android.content.Intent
import android.widget.Toast
import com.valmerix.rvdb.DataSnapshot

/**
 * يفتح صفحة المستخدم المطابق للبحث أو يعرض رسالة إن لم يوجد
 */
internal class EnterUserByQueryHandler(
    private val query: String,
    private val fragment: RoomsFragment
) : (DataSnapshot) -> Unit {

    override fun invoke(direct: DataSnapshot) {
        if (!direct.exists()) {
            Toast.makeText(
                fragment.requireContext(),
                L10n.t("لا يوجد مستخدم مطابق"),
                Toast.LENGTH_SHORT
            ).show()
            return
        }

        // The snapshot key is used as the uid; the raw query is the fallback only when the key is
        // null.
        val uid = direct.key ?: query
        val display = direct.child("displayId").value?.toString().orEmpty()

        val i = Intent(fragment.requireContext(), OtherProfileActivity::class.java).apply {
            putExtra("otherUid", uid)
            // The display id extra is added only when non-empty, so an empty displayId is never
            // sent.
            if (display.isNotEmpty()) putExtra("otherDisplayId", display)
        }
        fragment.startActivity(i)
    }
}
