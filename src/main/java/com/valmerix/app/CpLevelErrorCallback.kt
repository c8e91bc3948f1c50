/*
 * On any load failure, reports zero support and level 1.
 */
package com.valmerix.app

class CpLevelErrorCallback(private val onLoaded: (Long, Int) -> Unit) : (Exception) -> Unit {
    override fun invoke(exception: Exception) { onLoaded(0L, 1) }
}
