/*
 * If reading the request fails, the request is still deleted.
 */
package com.valmerix.app

import com.valmerix.rvdb.DatabaseReference

class RejectRequestErrorCallback(private val reqRef: DatabaseReference) : (Exception) -> Unit {
    override fun invoke(exception: Exception) { reqRef.removeValue() }
}
