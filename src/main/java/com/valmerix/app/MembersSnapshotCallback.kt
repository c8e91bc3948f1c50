/*
 * Takes the room's member list and, if it has members, fetches all their role paths in one
 * batchGet, then passes the results and the seat map to BatchRolesCallback.
 */
package com.valmerix.app

class MembersSnapshotCallback(
    private val activity: RoomActivity,
    private val usersRef: com.valmerix.rvdb.DatabaseReference,
    private val micUsers: HashMap<String, Int>
) : (com.valmerix.rvdb.DataSnapshot) -> Unit {
    override fun invoke(membersSnap: com.valmerix.rvdb.DataSnapshot) {
        // A child with a null key becomes an empty ID rather than being dropped.
        val memberIds = membersSnap.children.map { it.key ?: "" }
        // With no members no user lookup would run, so the dialog would never open; a toast is
        // shown instead.
        if (memberIds.isEmpty()) {
            activity.runOnUiThread {
                android.widget.Toast.makeText(activity, L10n.t("لا يوجد أعضاء بالغرفة"), android.widget.Toast.LENGTH_SHORT).show()
            }
            return
        }

        com.valmerix.rvdb.RvDatabase.getInstance().reference.batchGet(
            memberIds.map { displayId -> "rooms/${activity.roomId}/members/$displayId/role" }
        ).addOnCompleteListener(BatchRolesCallback(memberIds, activity, usersRef, micUsers))
    }
}
