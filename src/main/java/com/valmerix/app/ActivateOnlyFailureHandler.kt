/*
 * Maps any exception to a false result for onDone.
 */
package com.valmerix.app

internal class ActivateOnlyFailureHandler(
    private val onDone: (Boolean) -> Unit
) : (Exception) -> Unit {
    override fun invoke(it: Exception) {
        onDone(false)
    }
}
