/*
 * Runs after an earlier step succeeds. It deletes the item's roomSpecialOwners entry under dbRef
 * and reports whether that delete succeeded through onDone.
 */
package com.valmerix.app

import com.valmerix.rvdb.DatabaseReference

internal class DeactivateRoomSpecialRemover(
    private val dbRef: DatabaseReference,
    private val itemId: String,
    private val onDone: (Boolean) -> Unit
) : (Unit) -> Unit {
    override fun invoke(it: Unit) {
        dbRef.child("roomSpecialOwners").child(itemId).removeValue()
            .addOnSuccessListener(DeactivateRoomSpecialSuccess(onDone))
            .addOnFailureListener(DeactivateRoomSpecialFailure(onDone))
    }
}
