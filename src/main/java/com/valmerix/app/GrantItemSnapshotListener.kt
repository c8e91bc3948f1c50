/*
 * Extends a user's item expiry, stored under storeRef by category and id, from its current value.
 * The chosen base then goes to GrantItemSuccessListener for the follow-up writes and feedback.
 */
package com.valmerix.app

import com.valmerix.rvdb.DataSnapshot
import com.valmerix.rvdb.DatabaseReference
import com.valmerix.rvdb.RvDatabase

/** The inner snapshot listener. Computes `newExpires = base + duration` and writes it. */
internal class GrantItemSnapshotListener(
    private val storeRef: DatabaseReference,
    private val item: StoreItem,
    private val durationMs: Long,
    private val db: RvDatabase,
    private val targetUid: String,
    private val isGift: Boolean,
    private val fragment: StoreFragment
) : (DataSnapshot) -> Unit {
    override fun invoke(snap: DataSnapshot) {
        val now = System.currentTimeMillis()
        val cur = (snap.getValue() as? Number)?.toLong() ?: 0L
        // Unexpired time stacks: an expiry three days away plus seven days gives ten days. A past
        // or missing expiry restarts from now.
        val base = if (cur > now) cur else now
        storeRef.child(item.category).child(item.id).setValue(base + durationMs)
            .addOnSuccessListener(GrantItemSuccessListener(item, db, targetUid, base, durationMs, isGift, fragment))
    }
}
