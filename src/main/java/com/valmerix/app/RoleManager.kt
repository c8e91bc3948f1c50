/*
 * Reads and writes each room's moderation state in a realtime database tree under rooms/<roomId>,
 * covering member roles, membership, bans and mic seat locks. checkRole turns the room's owner
 * field and a member's role node into a role string, and the can* predicates map that string to
 * permissions. Each write reports success or failure through a Boolean callback once its database
 * task completes.
 */
package com.valmerix.app

import com.valmerix.rvdb.RvDatabase

object RoleManager {
    /**
     * Shared root reference that every method builds its rooms/<roomId> path from.
     */
    private val db = RvDatabase.getInstance().reference

    fun checkRole(roomId: String, displayId: String, callback: (String) -> Unit) {
        // No failure listener is attached, so the callback runs only when the read succeeds.
        db.child("rooms").child(roomId).get().addOnSuccessListener { snap ->
            val owner = snap.child("owner").value?.toString() ?: ""
            val roleNode = snap.child("members").child(displayId).child("role").value?.toString() ?: "user"
            when {
                // The owner test comes first, so it overrides any stored role. It matches either
                // the given displayId or the session uid.
                owner == displayId || owner == getAccountUid() -> callback("owner")
                roleNode == "admin" -> callback("admin")
                roleNode == "moderator" -> callback("moderator")
                else -> callback("user")
            }
        }
    }

    /**
     * Compares the two ids directly, with no database read and no role lookup.
     */
    fun isAdmin(ownerId: String, myUserId: String): Boolean {
        return ownerId == myUserId
    }

    private fun getAccountUid(): String = AppSession.uid() ?: ""

    /**
     * Only "owner" passes every predicate here, and "moderator" passes none of them.
     */
    fun canKickBan(role: String) = role == "owner" || role == "admin"
    fun canControlMic(role: String) = role == "owner" || role == "admin"
    fun canAcceptRequests(role: String) = role == "owner" || role == "admin"
    fun canAssignRoles(role: String) = role == "owner"
    fun canManageAgency(role: String) = role == "owner" || role == "admin"
    fun canMonitorEverything(role: String) = role == "owner" || role == "admin"

    fun assignRole(roomId: String, targetDisplayId: String, newRole: String, callback: (Boolean) -> Unit) {
        db.child("rooms").child(roomId).child("members").child(targetDisplayId).child("role").setValue(newRole)
            .addOnSuccessListener { callback(true) }
            .addOnFailureListener { callback(false) }
    }

    fun removeRole(roomId: String, targetDisplayId: String, callback: (Boolean) -> Unit) {
        // The member entry stays, so checkRole then falls back to "user" for this member.
        db.child("rooms").child(roomId).child("members").child(targetDisplayId).child("role").removeValue()
            .addOnSuccessListener { callback(true) }
            .addOnFailureListener { callback(false) }
    }

    fun kickUser(roomId: String, targetDisplayId: String, callback: (Boolean) -> Unit) {
        // Deletes the whole member entry, role included, but adds no ban flag.
        db.child("rooms").child(roomId).child("members").child(targetDisplayId).removeValue()
            .addOnSuccessListener { callback(true) }
            .addOnFailureListener { callback(false) }
    }

    fun banUser(roomId: String, targetDisplayId: String, callback: (Boolean) -> Unit) {
        db.child("rooms").child(roomId).child("banned").child(targetDisplayId).setValue(true)
            .addOnSuccessListener {
                // A banned user is also dropped from the room's members
                db.child("rooms").child(roomId).child("members").child(targetDisplayId).removeValue()
                // True is reported without waiting for the member removal, so it confirms only the
                // ban flag write.
                callback(true)
            }
            .addOnFailureListener { callback(false) }
    }

    fun unbanUser(roomId: String, targetDisplayId: String, callback: (Boolean) -> Unit) {
        db.child("rooms").child(roomId).child("banned").child(targetDisplayId).removeValue()
            .addOnSuccessListener { callback(true) }
            .addOnFailureListener { callback(false) }
    }

    fun isBanned(roomId: String, displayId: String, callback: (Boolean) -> Unit) {
        // A failed read reports false, the same result as not banned.
        db.child("rooms").child(roomId).child("banned").child(displayId).get()
            .addOnSuccessListener { snap -> callback(snap.exists()) }
            .addOnFailureListener { callback(false) }
    }

    fun openMic(roomId: String, seatIndex: Int, callback: (Boolean) -> Unit) {
        // For example, seatIndex 3 writes false to rooms/<roomId>/mics/seat_3/locked.
        db.child("rooms").child(roomId).child("mics").child("seat_$seatIndex").child("locked").setValue(false)
            .addOnSuccessListener { callback(true) }
            .addOnFailureListener { callback(false) }
    }

    fun closeMic(roomId: String, seatIndex: Int, callback: (Boolean) -> Unit) {
        db.child("rooms").child(roomId).child("mics").child("seat_$seatIndex").child("locked").setValue(true)
            .addOnSuccessListener { callback(true) }
            .addOnFailureListener { callback(false) }
    }
}
