/*
 * An empty completion callback, used where nothing should follow loading.
 */
package com.valmerix.app

internal object ExtraItemsLoadedNoOp : () -> Unit {
    override fun invoke() { /* no-op */ }
}
