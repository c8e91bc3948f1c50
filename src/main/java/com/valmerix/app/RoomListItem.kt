/*
 * Holds one room's list fields, each defaulted so it builds without arguments.
 */
package com.valmerix.app

data class RoomListItem(
    val roomId: String = "", val title: String = "", val owner: String = "",
    val level: Int = 1, val image: String = "", val displayId: String = "", val membersCount: Long = 0
)
