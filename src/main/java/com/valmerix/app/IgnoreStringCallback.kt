/*
 * A shared (String) -> Unit callback that discards the value it is given.
 */
package com.valmerix.app

internal object IgnoreStringCallback : (String) -> Unit {
    override fun invoke(value: String) = Unit
}
