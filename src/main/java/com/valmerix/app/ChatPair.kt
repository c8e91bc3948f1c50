package com.valmerix.app

/**
 * Chat conversation key for 1:1 messages (sorted uid pair).
 */
object ChatPair {
    fun id(a: String, b: String): String {
        val sorted = listOf(a, b).sorted()
        return "${sorted[0]}_${sorted[1]}"
    }
}
