/*
 * Describes one store entry, with display data and week and month prices.
 */
package com.valmerix.app

data class StoreItem(
    val id: String, val category: String, val name: String, val emoji: String,
    val weekPrice: Long, val monthPrice: Long,
    val level: Int = 0,
    val color: Int = 0
)
