/*
 * A refund callback that ignores whether the refund committed.
 */
package com.valmerix.app

object RefundCoinsCallback : (Boolean) -> Unit {
    override fun invoke(ok: Boolean) {}
}
