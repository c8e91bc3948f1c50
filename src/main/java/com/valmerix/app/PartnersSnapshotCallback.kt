/*
 * Reads the CP and friend partner display IDs from a user snapshot; a missing field becomes an
 * empty string.
 */
package com.valmerix.app

import com.valmerix.rvdb.DataSnapshot

class PartnersSnapshotCallback(
    private val onLoaded: (String, String) -> Unit
) : (DataSnapshot) -> Unit {
    override fun invoke(snap: DataSnapshot) {
        val cpId     = snap.child("cpPartner").value?.toString() ?: ""
        val friendId = snap.child("friendPartner").value?.toString() ?: ""
        onLoaded(cpId, friendId)
    }
}
