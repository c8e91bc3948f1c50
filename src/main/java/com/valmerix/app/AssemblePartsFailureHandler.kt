/*
 * Turns any load exception into done(null), discarding the exception.
 */
package com.valmerix.app

import java.io.File

internal class AssemblePartsFailureHandler(private val done: (File?) -> Unit) : (Exception) -> Unit {
    override fun invoke(e: Exception) { done(null) }
}
