/*
 * Reports a failed accept write to the callback as false with a fixed message.
 */
package com.valmerix.app

class AcceptRequestFailure(private val cb: (Boolean, String) -> Unit) : (Exception) -> Unit {
    override fun invoke(p1: Exception){
        cb(false, "تعذر إنشاء السي بي")
    }
}
