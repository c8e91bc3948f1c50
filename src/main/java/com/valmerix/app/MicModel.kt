/*
 * Immutable snapshot of one mic slot; every field defaults to an empty string, zero or false, so
 * MicModel() builds a blank entry.
 */
package com.valmerix.app

data class MicModel(
    val userId: String = "",
    val name: String = "",
    val displayId: String = "",
    val index: Int = 0,
    val image: String = "",
    val giftsReceived: Long = 0,
    val muted: Boolean = false,
    val locked: Boolean = false,
    val managed: Boolean = false,
    val roomMicLockMode: Int = 0,
    val frame: String = "",
    val deco: String = "",
    val cpBadge: String = "",
    val vipLevel: Int = 0,
    val gifAvatar: String = ""
)
