/*
 * A shared () -> Unit callback that does nothing and returns Unit.
 */
package com.valmerix.app

internal object IdleAction : () -> Unit {
    override fun invoke() = Unit
}
