/*
 * Builds keys from eight base-62 digits of the clock plus two base-36 digits of a counter that
 * wraps after 1296 calls.
 */
package com.valmerix.rvdb

// ---- Push key generator (8 time chars + 2 sequence chars) ----
internal object RvPushKeys {
    private val alphabet = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz"
    private var seq = 0
    fun serverKey(): String {
        var t = System.currentTimeMillis(); var prefix = ""
        // The most significant digit comes first and the alphabet is in ASCII order, so later
        // times sort later.
        repeat(8) { prefix = alphabet[(t % 62).toInt()] + prefix; t /= 62 }
        seq = (seq + 1) % 1296; var r = ""; var x = seq
        repeat(2) { r = alphabet[x % 36] + r; x /= 36 }
        return "$prefix$r"
    }
}
