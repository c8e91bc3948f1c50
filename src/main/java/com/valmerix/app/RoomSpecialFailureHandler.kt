/*
 * Maps any exception to a false result passed to onDone.
 */
package com.valmerix.app

internal class RoomSpecialFailureHandler(
    private val onDone: (Boolean) -> Unit
) : (Exception) -> Unit {
    override fun invoke(it: Exception) {
        onDone(false)
    }
}
