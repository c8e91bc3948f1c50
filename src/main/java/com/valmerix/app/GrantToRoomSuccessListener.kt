/*
 * Plays a win sound and shows a gift or purchase toast after the room write succeeds.
 */
package com.valmerix.app

import android.widget.Toast

/** The success listener for `grantToRoom`'s `setValue(newExpires)`. */
internal class GrantToRoomSuccessListener(
    private val fragment: StoreFragment,
    private val isGift: Boolean,
    private val item: StoreItem
) : (Unit) -> Unit {
    override fun invoke(it: Unit) {
        GameSoundManager.win()
        // The sound still plays when the fragment is detached; only the toast is skipped.
        val ctx = fragment.context ?: return
        Toast.makeText(ctx,
            if (isGift) L10n.t("وصلت الهدية لصديقك ✔") else L10n.t("تم الشراء:")+" ${item.name} ✔",
            Toast.LENGTH_SHORT).show()
    }
}
