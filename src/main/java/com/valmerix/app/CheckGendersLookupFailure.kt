/*
 * A lookup failure reports false, the same as a disallowed pair.
 */
package com.valmerix.app

class CheckGendersLookupFailure(private val onChecked: (Boolean) -> Unit) : (Exception) -> Unit {
    override fun invoke(it: Exception){
        onChecked(false)
    }
}
