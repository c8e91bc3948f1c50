/*
 * Reports any failure to write the request as one fixed error text.
 */
package com.valmerix.app

class CpWriteRequestError(private val onResult: (String) -> Unit) : (Exception) -> Unit {
    override fun invoke(e: Exception) { onResult("تعذر الإرسال") }
}
