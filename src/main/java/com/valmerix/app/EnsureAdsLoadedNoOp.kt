/*
 * A callback that does nothing, for callers that need no completion signal.
 */
package com.valmerix.app

internal object EnsureAdsLoadedNoOp : () -> Unit {
    override fun invoke() { /* no-op */ }
}
