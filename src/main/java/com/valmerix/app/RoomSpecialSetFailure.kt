/*
 * Reports false when writing the owner record fails.
 */
package com.valmerix.app

internal class RoomSpecialSetFailure(
    private val onDone: (Boolean) -> Unit
) : (Exception) -> Unit {
    override fun invoke(it: Exception) {
        onDone(false)
    }
}
