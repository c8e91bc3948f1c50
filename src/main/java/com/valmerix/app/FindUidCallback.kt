/*
 * Passes the resolved uid, or null, straight to the wrapped callback.
 */
package com.valmerix.app

internal class FindUidCallback(private val result: (String?) -> Unit) : (String?) -> Unit {
    override fun invoke(uid: String?) {
        result(uid)
    }
}
