/*
 * Starts inbox gift activation from a snapshot of the item's current expiry. It extends that
 * expiry by daysMs and writes it in one multi-path updateChildren call. It then chains
 * ActivateInboxGiftActivate on success or ActivateInboxGiftFailure on error.
 */
package com.valmerix.app

import com.valmerix.rvdb.DataSnapshot
import com.valmerix.rvdb.DatabaseReference

internal class ActivateInboxGiftSnapshot(
    private val daysMs: Long,
    private val uid: String,
    private val category: String,
    private val itemId: String,
    private val fragment: ProfileFragment,
    private val userRef: DatabaseReference,
    private val giftKey: String,
    private val name: String,
) : (DataSnapshot) -> Unit {
                override fun invoke(snap: DataSnapshot) {
                    val now = System.currentTimeMillis()
                    // A missing or non-numeric value counts as 0, so the extension starts from
                    // now.
                    val current = (snap.value as? Number)?.toLong() ?: 0L
                    // Time is added to an expiry that has not yet passed, otherwise from now; e.g.
                    // current = now + 2 days and daysMs = 3 days gives now + 5 days.
                    val newExpiry = if (current > now) current else now
                    val expiry = newExpiry + daysMs
                    val updates = hashMapOf<String, Any>(
                        "users/$uid/store/$category/$itemId" to expiry
                    )
                    // Entry items whose id lacks the entry_ prefix also get the same expiry under
                    // ownedAds, written in the same update as the store path.
                    if (category == "entry" && !itemId.startsWith("entry_")) {
                        updates["users/$uid/ownedAds/$itemId"] = expiry
                    }
                    fragment.db.updateChildren(updates)
                        .addOnSuccessListener(
                            ActivateInboxGiftActivate(userRef, category, itemId, expiry, fragment, giftKey, name))
                        .addOnFailureListener(
                            ActivateInboxGiftFailure(fragment))
                }
}
