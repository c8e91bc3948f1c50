/*
 * Second step of room-special activation: after the room's active entry is saved, it writes roomId
 * and expiry under roomSpecialOwners/itemId from dbRef, and onDone gets true only if this write
 * succeeds.
 */
package com.valmerix.app

import com.valmerix.rvdb.DatabaseReference

internal class RoomSpecialWriter(
    private val dbRef: DatabaseReference,
    private val item: StoreItem,
    private val roomId: String,
    private val expiry: Long,
    private val onDone: (Boolean) -> Unit
) : (Unit) -> Unit {
    override fun invoke(it: Unit) {
        dbRef.child("roomSpecialOwners").child(item.id)
            .setValue(mapOf("roomId" to roomId, "expiry" to expiry))
            .addOnSuccessListener(RoomSpecialSetSuccess(onDone))
            .addOnFailureListener(RoomSpecialSetFailure(onDone))
    }
}
