/*
 * Signals that the request write succeeded by passing the literal "ok" to onResult.
 */
package com.valmerix.app

class CpWriteRequestOk(private val onResult: (String) -> Unit) : (Unit) -> Unit {
    override fun invoke(unit: Unit) { onResult("ok") }
}
