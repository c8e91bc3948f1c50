/*
 * Makes one item the only active entry in its category. It collects the other children that have a
 * positive expiry and removes each one under active/category. Only after that does it call
 * activateOnlySetActive. The removals run at the same time and share a counter and a failure flag
 * with ActivateOnlyRemoveDone and ActivateOnlyRemoveFailed, so whichever callback brings the
 * counter to zero decides the result.
 */
package com.valmerix.app

import com.valmerix.rvdb.DataSnapshot
import com.valmerix.rvdb.DatabaseReference
import kotlin.jvm.internal.Ref

internal class ActivateOnlyExpiryHandler(
    private val itemId: String,
    private val dbRef: DatabaseReference,
    private val category: String,
    private val expiry: Long,
    private val onDone: (Boolean) -> Unit
) : (DataSnapshot) -> Unit {
    override fun invoke(snap: DataSnapshot) {
        val toDeactivate = snap.children.mapNotNull { child ->
            val key = child.key ?: return@mapNotNull null
            if (key == itemId) return@mapNotNull null
            val exp = (child.value as? Number)?.toLong() ?: 0L
            // Entries with expiry 0 or a non-numeric value are treated as inactive and left alone.
            if (exp > 0L) key else null
        }
        if (toDeactivate.isEmpty()) {
            StoreRepository.activateOnlySetActive(dbRef, category, itemId, expiry, onDone)
            return
        }
        val left = Ref.IntRef().also { it.element = toDeactivate.size }
        val failed = Ref.BooleanRef()
        for (otherId in toDeactivate) {
            dbRef.child("active").child(category).child(otherId).removeValue()
                .addOnSuccessListener(ActivateOnlyRemoveDone(left, failed, onDone, dbRef, category, itemId, expiry))
                .addOnFailureListener(ActivateOnlyRemoveFailed(failed, left, onDone))
        }
    }
}
