/*
 * Builds a map from userId to seat index out of the mic snapshot, then loads the room members and
 * hands both to MembersSnapshotCallback.
 */
package com.valmerix.app

class MicSnapshotCallback(
    private val membersRef: com.valmerix.rvdb.DatabaseReference,
    private val activity: RoomActivity,
    private val usersRef: com.valmerix.rvdb.DatabaseReference
) : (com.valmerix.rvdb.DataSnapshot) -> Unit {
    override fun invoke(micSnap: com.valmerix.rvdb.DataSnapshot) {
        val micUsers = HashMap<String, Int>()
        for (child in micSnap.children) {
            val userId = child.child("userId").getValue()?.toString() ?: ""
            if (userId.isNotEmpty()) {
                // Key "seat_3" gives 3; a null key or one with no numeric suffix gives seat 0.
                val idx = child.key?.removePrefix("seat_")?.toIntOrNull() ?: 0
                // If one userId is on two seats, the later child overwrites the earlier index.
                micUsers[userId] = idx
            }
        }
        membersRef.get().addOnSuccessListener(MembersSnapshotCallback(activity, usersRef, micUsers))
    }
}
