/*
 * Turns any exception into a false result passed to onDone.
 */
package com.valmerix.app

internal class ActivateFailureHandler(
    private val onDone: (Boolean) -> Unit
) : (Exception) -> Unit {
    override fun invoke(it: Exception) {
        onDone(false)
    }
}
