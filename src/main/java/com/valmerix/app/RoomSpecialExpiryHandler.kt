/*
 * Checks a snapshot's expiry and, if it is still in the future, overwrites the room's
 * active/category node with a single item-to-expiry entry, which drops any other items there. It
 * then passes to RoomSpecialWriter to record the owner. A past expiry or any failure gives false.
 */
package com.valmerix.app

import com.valmerix.rvdb.DataSnapshot
import com.valmerix.rvdb.DatabaseReference

internal class RoomSpecialExpiryHandler(
    private val onDone: (Boolean) -> Unit,
    private val roomRef: DatabaseReference,
    private val item: StoreItem,
    private val dbRef: DatabaseReference,
    private val roomId: String
) : (DataSnapshot) -> Unit {
    override fun invoke(snap: DataSnapshot) {
        val expiry = (snap.value as? Number)?.toLong() ?: 0L
        if (expiry <= System.currentTimeMillis()) {
            onDone(false)
            return
        }
        roomRef.child("active").child(item.category)
            .setValue(mapOf(item.id to expiry))
            .addOnSuccessListener(RoomSpecialWriter(dbRef, item, roomId, expiry, onDone))
            .addOnFailureListener(RoomSpecialActiveFailure(onDone))
    }
}
