/*
 * A shared (Exception) -> Unit callback that discards the error it receives.
 */
package com.valmerix.app

internal object IgnoreExceptionCallback : (Exception) -> Unit {
    override fun invoke(error: Exception) = Unit
}
