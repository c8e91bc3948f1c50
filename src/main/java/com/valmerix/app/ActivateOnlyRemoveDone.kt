/*
 * Success callback for one removal in ActivateOnlyExpiryHandler's fan-out. It decrements the
 * shared counter, and once every removal has answered it either reports false, if any removal
 * failed, or sets the item active.
 */
package com.valmerix.app

import com.valmerix.rvdb.DatabaseReference
import kotlin.jvm.internal.Ref

internal class ActivateOnlyRemoveDone(
    private val left: Ref.IntRef,
    private val failed: Ref.BooleanRef,
    private val onDone: (Boolean) -> Unit,
    private val dbRef: DatabaseReference,
    private val category: String,
    private val itemId: String,
    private val expiry: Long
) : (Unit) -> Unit {
    override fun invoke(it: Unit) {
        left.element--
        if (left.element == 0) {
            if (failed.element) onDone(false)
            else StoreRepository.activateOnlySetActive(dbRef, category, itemId, expiry, onDone)
        }
    }
}
