/*
 * A shared () -> Unit callback whose invocation does nothing and returns Unit.
 */
package com.valmerix.app

internal object NoOpAction : () -> Unit {
    override fun invoke() = Unit
}
