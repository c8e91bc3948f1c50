/*
 * A result callback that drops every message, for callers that need no result.
 */
package com.valmerix.app

object CpSendRequestIgnore : (String) -> Unit {
    override fun invoke(result: String) {}
}
