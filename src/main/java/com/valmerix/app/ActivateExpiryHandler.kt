/*
 * Reads an expiry time from a snapshot and, if it is still in the future, hands activation to
 * StoreRepository.activateOnly, with ActivateOwnerWriter as the follow-up; otherwise it reports
 * false.
 */
package com.valmerix.app

import com.valmerix.rvdb.DataSnapshot
import com.valmerix.rvdb.DatabaseReference

internal class ActivateExpiryHandler(
    private val onDone: (Boolean) -> Unit,
    private val dbRef: DatabaseReference,
    private val item: StoreItem
) : (DataSnapshot) -> Unit {
    override fun invoke(snap: DataSnapshot) {
        // A missing or non-numeric value becomes 0, so it fails the check below.
        val expiry = (snap.value as? Number)?.toLong() ?: 0L
        if (expiry <= System.currentTimeMillis()) {
            onDone(false)
            return
        }
        StoreRepository.activateOnly(dbRef, item.category, item.id, expiry, ActivateOwnerWriter(item, dbRef, expiry, onDone))
    }
}
