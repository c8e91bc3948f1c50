/*
 * On failure, reports both partner IDs as empty strings.
 */
package com.valmerix.app

class PartnersErrorCallback(private val onLoaded: (String, String) -> Unit) : (Exception) -> Unit {
    override fun invoke(exception: Exception) { onLoaded("", "") }
}
