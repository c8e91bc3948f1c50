/*
 * Rejects a request: resolves the sender's display ID to a uid for the refund, and deletes the
 * request without waiting for that lookup.
 */
package com.valmerix.app

import com.valmerix.rvdb.DataSnapshot
import com.valmerix.rvdb.DatabaseReference

class RejectRequestSnapshotCallback(
    private val reqRef: DatabaseReference,
    private val toUid: String
) : (DataSnapshot) -> Unit {
    override fun invoke(snap: DataSnapshot) {
        val from = snap.child("from").value?.toString() ?: ""
        UserResolver.findUidByDisplayId(CpManager.db, from, RejectRequestRefundCallback(toUid))
        reqRef.removeValue()
    }
}
