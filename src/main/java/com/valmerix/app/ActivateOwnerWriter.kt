package com.valmerix.app

import com.valmerix.rvdb.DatabaseReference

internal class ActivateOwnerWriter(
    private val item: StoreItem,
    private val dbRef: DatabaseReference,
    private val expiry: Long,
    private val onDone: (Boolean) -> Unit
) : (Boolean) -> Unit {
    override fun invoke(success: Boolean) {
        if (success && item.category == "specialId") {
            val uid = dbRef.key ?: ""
            // The owner record sits at the database's root, keyed by item id; onDone does not wait
            // for this write.
            dbRef.root.child("specialOwners").child(item.id)
                .setValue(mapOf("uid" to uid, "expiry" to expiry))
        }
        onDone(success)
    }
}
