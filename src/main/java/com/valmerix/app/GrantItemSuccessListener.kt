package com.valmerix.app

import android.widget.Toast
import com.valmerix.rvdb.RvDatabase
import kotlin.text.startsWith

/** The success listener for `grantItem`'s `setValue(newExpires)`. */
internal class GrantItemSuccessListener(
    private val item: StoreItem,
    private val db: RvDatabase,
    private val targetUid: String,
    private val base: Long,
    private val durationMs: Long,
    private val isGift: Boolean,
    private val fragment: StoreFragment
) : (Unit) -> Unit {
    /**
     * Runs only after the expiry write succeeds.
     */
    override fun invoke(it: Unit) {
        // entries without the "entry_" prefix also get their expiry recorded under the user's ownedAds
        if (item.category == "entry" && !item.id.startsWith("entry_")) {
            // Records the same expiry just written to the store path, because base + durationMs is
            // newExpires.
            db.getReference("users").child(targetUid).child("ownedAds").child(item.id).setValue(base + durationMs)
        }
        // Sound and toast confirm a grant that is already stored.
        GameSoundManager.win()
        val ctx = fragment.context ?: return
        Toast.makeText(ctx,
            if (isGift) L10n.t("وصلت الهدية لصديقك ✔") else L10n.t("تم الشراء:")+" ${item.name} ✔",
            Toast.LENGTH_SHORT).show()
    }
}
