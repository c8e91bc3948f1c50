/*
 * Holds one room's settings and counters in mutable properties, each with a default value, so a
 * Room can be built with no arguments and filled in afterwards.
 */
package com.valmerix.app

/**
 * The default micGrid "5x3" and maxMics 15 agree, since 5 times 3 is 15, but nothing here keeps
 * the two in step when either one is changed.
 */
data class Room(
    var roomId: String = "",
    var name: String = "",
    var description: String = "",
    var createdBy: String = "",
    var createdAt: Long = 0,
    var ownerId: String = "",
    var hostId: String = "",
    var isVoiceEnabled: Boolean = true,
    var isLocked: Boolean = false,
    var lockReason: String = "",
    var maxUsers: Int = 50,
    var currentUsers: Int = 0,
    var level: Int = 1,
    var micGrid: String = "5x3",
    var maxMics: Int = 15,
    var status: String = "active",
    var allowGifts: Boolean = true,
    var allowGames: Boolean = true
)
