/*
 * The bans key opens the ban request dialog; any other key loads that category's rank gifts.
 */
package com.valmerix.app

class FreeGiftsCategoryClick(private val catKey: String, private val activity: RankPanelActivity): () -> Unit {
    override fun invoke() {
        if (catKey == "bans") activity?.showBanRequestDialog()
                else activity?.loadRankGifts(catKey)
    }

}
