package com.valmerix.app

/**
 * A row in the people-search results.
 */
data class UserSearchItem(
    val uid: String = "",
    val displayId: String = "",
    val name: String = "",
    val rank: String = "",
    val levelLabel: String = "",
    val title: String = "",
    val image: String = "",
)
