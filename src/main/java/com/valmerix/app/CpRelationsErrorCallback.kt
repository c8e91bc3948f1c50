/*
 * On failure, reports an empty CpRelationsResult built from its defaults.
 */
package com.valmerix.app

class CpRelationsErrorCallback(
    private val onLoaded: (CpManager.CpRelationsResult) -> Unit
) : (Exception) -> Unit {
    override fun invoke(exception: Exception) { onLoaded(CpManager.CpRelationsResult()) }
}
