/*
 * Writes a user's entry under the room's members node on join; on leave it deletes that entry,
 * resets every mic seat the user holds, then calls onDone.
 */
package com.valmerix.app

import com.valmerix.rvdb.DatabaseReference

class RoomMemberManager(private val roomRef: DatabaseReference) {

    fun joinRoom(displayId: String, name: String, role: String) {
        val memberRef = roomRef.child("members").child(displayId)
        memberRef.updateChildren(mapOf("userId" to displayId, "name" to name))
        if(role.isNotBlank() && role != "user") {
            memberRef.child("role").setValue(role)
        }
        memberRef.onDisconnect().removeValue()
    }

    fun leaveRoom(displayId: String, micManager: MicManager, onDone: () -> Unit) {
        roomRef.child("members").child(displayId).removeValue()
        roomRef.child("mics").get().addOnSuccessListener { snap ->
            for(c in snap.children) {
                if((c.child("userId").value?.toString() ?: "") == displayId) {
                    // Seat keys are expected to look like "seat_3". The number after the prefix is
                    // the seat index passed to emptySeat.
                    c.ref.setValue(micManager.emptySeat(c.key!!.removePrefix("seat_").toInt()))
                }
            }
            onDone()
        }.addOnFailureListener {
            onDone()
        }
    }
}
