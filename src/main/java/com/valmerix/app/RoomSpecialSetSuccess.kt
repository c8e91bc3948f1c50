/*
 * Reports true to onDone once the awaited write succeeds.
 */
package com.valmerix.app

internal class RoomSpecialSetSuccess(
    private val onDone: (Boolean) -> Unit
) : (Unit) -> Unit {
    override fun invoke(it: Unit) {
        onDone(true)
    }
}
