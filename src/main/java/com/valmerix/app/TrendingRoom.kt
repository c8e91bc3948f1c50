/*
 * Holds one trending room's display stats and a weighted score.
 */
package com.valmerix.app

data class TrendingRoom(
    val roomId: String = "",
    val title: String = "",
    val owner: String = "",
    val level: Int = 1,
    val image: String = "",
    val users: Int = 0,
    val gifts: Long = 0,
    val support: Long = 0
) {
    /**
     * Example: support 5, gifts 2 and users 1 give 55.
     */
    val score: Long
        get() = support + (gifts * 10) + (users * 30L)
}
