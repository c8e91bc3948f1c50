/*
 * Accept callback that discards both the success flag and the message.
 */
package com.valmerix.app

object AcceptRequestNoOpCallback : (Boolean, String) -> Unit {
    override fun invoke(p1: Boolean, p2: String) {
        // IGNORED.
    }
}
