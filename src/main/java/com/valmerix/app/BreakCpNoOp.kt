/*
 * Unlink completion callback that ignores the result string.
 */
package com.valmerix.app

object BreakCpNoOp : (String) -> Unit {
    override fun invoke(p1: String) {
        // IGNORED.
    }
}
