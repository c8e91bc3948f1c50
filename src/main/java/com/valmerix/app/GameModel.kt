/*
 * Holds one game's identifier, display name, image name and entry value.
 */
package com.valmerix.app

data class GameModel(
    val id: String,
    val name: String,
    val image: String,
    val entry: Int
)
