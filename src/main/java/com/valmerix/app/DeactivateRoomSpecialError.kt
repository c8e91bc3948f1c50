/*
 * Converts any exception into a false result for onDone.
 */
package com.valmerix.app

internal class DeactivateRoomSpecialError(
    private val onDone: (Boolean) -> Unit
) : (Exception) -> Unit {
    override fun invoke(it: Exception) {
        onDone(false)
    }
}
