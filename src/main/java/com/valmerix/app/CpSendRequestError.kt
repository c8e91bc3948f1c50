/*
 * Turns any send failure into one fixed error text for onResult, ignoring the exception.
 */
package com.valmerix.app

class CpSendRequestError(private val onResult: (String) -> Unit) : (Exception) -> Unit {
    override fun invoke(e: Exception) { onResult("تعذر الإرسال") }
}
