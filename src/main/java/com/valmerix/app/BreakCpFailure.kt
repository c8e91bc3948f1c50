/*
 * Reports a failed unlink to onDone with a fixed message instead of "ok".
 */
package com.valmerix.app

class BreakCpFailure(private val onDone: (String) -> Unit) : (Exception) -> Unit {
    override fun invoke(p1: Exception){
        onDone("فشل فك الارتباط")
    }
}
