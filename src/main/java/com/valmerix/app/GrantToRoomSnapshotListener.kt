/*
 * Extends a room item's expiry at itemRef, then lets GrantToRoomSuccessListener give feedback once
 * the write succeeds.
 */
package com.valmerix.app

import com.valmerix.rvdb.DataSnapshot
import com.valmerix.rvdb.DatabaseReference

/** The inner snapshot listener. Computes `newExpires = base + duration` and writes it. */
internal class GrantToRoomSnapshotListener(
    private val itemRef: DatabaseReference,
    private val durationMs: Long,
    private val fragment: StoreFragment,
    private val isGift: Boolean,
    private val item: StoreItem
) : (DataSnapshot) -> Unit {
    override fun invoke(snap: DataSnapshot) {
        val now = System.currentTimeMillis()
        val cur = (snap.getValue() as? Number)?.toLong() ?: 0L
        // Remaining time is kept; a past or absent expiry (read as 0) restarts from now.
        val base = if (cur > now) cur else now
        itemRef.setValue(base + durationMs).addOnSuccessListener(GrantToRoomSuccessListener(fragment, isGift, item))
    }
}
