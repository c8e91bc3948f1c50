/*
 * A failed read of B's gender counts as not allowed.
 */
package com.valmerix.app

class CheckGendersFailure(private val onChecked: (Boolean) -> Unit) : (Exception) -> Unit {
    override fun invoke(p1: Exception){
        onChecked(false)
    }
}
