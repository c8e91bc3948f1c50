/*
 * When the agency record fails to load, still adds its row with a blank ID and zeros.
 */
package com.valmerix.app

class AgencyAgentFailure(
    private val activity: RankPanelActivity,
    private val agencyId: String,
) : (Exception) -> Unit {

    override fun invoke(it: Exception) {
        activity.addAgencyRow(agencyId, "", 0, 0L, 0L)
    }
}
