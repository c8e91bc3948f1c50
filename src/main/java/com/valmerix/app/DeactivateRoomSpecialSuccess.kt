/*
 * Reports true to onDone once the awaited task succeeds.
 */
package com.valmerix.app

internal class DeactivateRoomSpecialSuccess(
    private val onDone: (Boolean) -> Unit
) : (Unit) -> Unit {
    override fun invoke(it: Unit) {
        onDone(true)
    }
}
