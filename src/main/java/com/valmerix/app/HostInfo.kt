/*
 * Immutable value holder for a host's identifiers, name, diamond counters, mic hours, active flag
 * and image; equality compares all eleven fields.
 */
package com.valmerix.app

data class HostInfo(
    val uid: String, val displayId: String, val name: String,
    val diamonds: Long, val diamondsFromAgency: Long,
    val diamondsFromOutside: Long, val diamondsFromPrivate: Long,
    val diamondsUnlocked: Long, val micHours: Long,
    val active: Boolean, val image: String
)
