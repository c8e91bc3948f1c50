/*
 * Defers a free gift send; invoking it calls sendFreeGift with the stored category and item.
 */
package com.valmerix.app

class RankGiftSender(
    private val activity: RankPanelActivity,
    private val category: String,
    private val item: StoreItem,
) : () -> Unit {

    override fun invoke() {
        activity.sendFreeGift(category, item)
    }
}
