/*
 * Builds one agency row from its stats snapshot and agency record, counting active hosts and
 * reading total income and paid milestones before calling addAgencyRow.
 */
package com.valmerix.app

import com.valmerix.rvdb.DataSnapshot

class AgencyAgentLoaded(
    private val stats: DataSnapshot,
    private val activity: RankPanelActivity,
    private val agencyId: String,
) : (DataSnapshot) -> Unit {

    override fun invoke(agency: DataSnapshot) {
        val displayId = agency.child("displayId").value?.toString() ?: ""
        var activeHosts = 0
        // A host without an "active" flag counts as active
        agency.child("hosts").children.forEach { h ->
            val a = h.child("active").value?.toString()
            // toBoolean is true only for "true" in any case, so "1" counts as inactive.
            if (a == null || a.toBoolean()) activeHosts++
        }
        // Missing or non-numeric values read as 0.
        val total  = (stats.child("totalIncome").value as? Number)?.toLong() ?: 0L
        val paidMs = (stats.child("paidMilestones").value as? Number)?.toLong() ?: 0L
        activity.addAgencyRow(agencyId, displayId, activeHosts, total, paidMs)
    }
}
