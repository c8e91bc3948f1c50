/*
 * Once an agency's stats load, fetches its record under agents and hands both snapshots to
 * AgencyAgentLoaded; a failed fetch goes to AgencyAgentFailure.
 */
package com.valmerix.app

import com.valmerix.rvdb.DataSnapshot

class AgencyStatsLoaded(
    private val activity: RankPanelActivity,
    private val agencyId: String,
) : (DataSnapshot) -> Unit {

    override fun invoke(stats: DataSnapshot) {
        activity.db.child("agents").child(agencyId).get()
            .addOnSuccessListener(AgencyAgentLoaded(stats, activity, agencyId))
            .addOnFailureListener(AgencyAgentFailure(activity, agencyId))
    }
}
