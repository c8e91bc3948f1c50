/*
 * Success step of gift activation: after the expiry write succeeds, it calls
 * StoreRepository.activateOnly for the item with that expiry and passes the outcome to
 * ActivateInboxGiftResult.
 */
package com.valmerix.app

import com.valmerix.rvdb.DatabaseReference

internal class ActivateInboxGiftActivate(
    private val userRef: DatabaseReference,
    private val category: String,
    private val itemId: String,
    private val expiry: Long,
    private val fragment: ProfileFragment,
    private val giftKey: String,
    private val name: String,
) : (Unit) -> Unit {
            override fun invoke(p1: Unit) {
                StoreRepository.activateOnly(userRef, category, itemId, expiry,
                    ActivateInboxGiftResult(fragment, userRef, giftKey, name))
            }
}
