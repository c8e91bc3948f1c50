/*
 * Failure callback for one removal. It sets the shared failure flag and reports false if it is the
 * last removal to answer.
 */
package com.valmerix.app

import kotlin.jvm.internal.Ref

internal class ActivateOnlyRemoveFailed(
    private val failed: Ref.BooleanRef,
    private val left: Ref.IntRef,
    private val onDone: (Boolean) -> Unit
) : (Exception) -> Unit {
    override fun invoke(it: Exception) {
        failed.element = true
        left.element--
        if (left.element == 0) onDone(false)
    }
}
