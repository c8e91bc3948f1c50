/*
 * Reports false when writing the room's active entry fails.
 */
package com.valmerix.app

internal class RoomSpecialActiveFailure(
    private val onDone: (Boolean) -> Unit
) : (Exception) -> Unit {
    override fun invoke(it: Exception) {
        onDone(false)
    }
}
