/*
 * Keeps per-user roles in memory, and any user without a stored role counts as "user". Owners and
 * admins may kick and mute. Any role other than "user", moderators included, may control mics.
 */
package com.valmerix.app

class RoomPermissions {
    companion object {
        const val OWNER = "owner"
        const val ADMIN = "admin"
        const val MOD = "moderator"
        const val USER = "user"
    }

    private val userRoles = mutableMapOf<String,String>()

    fun setRole(userId: String, role: String) { userRoles[userId] = role }
    fun getRole(userId: String) = userRoles[userId] ?: USER
    fun isOwner(userId: String) = getRole(userId) == OWNER
    fun isAdmin(userId: String) = getRole(userId) == OWNER || getRole(userId) == ADMIN
    fun canKick(userId: String) = isAdmin(userId)
    fun canMute(userId: String) = isAdmin(userId)
    fun canControlMic(userId: String) = getRole(userId) != USER
}
