/*
 * Level-up callback that ignores the reported level.
 */
package com.valmerix.app

object AddCpSupportNoOp : (Int) -> Unit {
    override fun invoke(p1: Int) {
        // IGNORED.
    }
}
