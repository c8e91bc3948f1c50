/*
 * Scans the mic seats snapshot for the partner, and at the first seat that matches it marks the CP
 * entry as shown, shows an entry banner and sends a CP entry event for the room, then stops.
 */
package com.valmerix.app

import com.valmerix.rvdb.DataSnapshot

internal class CpEntrySnapshotHandler(
    private val partner: String,
    private val activity: RoomActivity,
) : (DataSnapshot) -> Unit {
    override fun invoke(micSnap: DataSnapshot) {
        micSnap.children.forEach { seat ->
            val did = seat.child("displayId").value?.toString()
                ?: seat.child("userId").value?.toString().orEmpty()
            // did comes from displayId first, then userId; a seat with neither gives an empty
            // string, which only an empty partner matches.
            if (did == partner) {
                activity.cpEntryShown = true
                activity.showEntryBanner(partner, L10n.t("💕 حبيبك/حبيبتك"))
                CpManager.sendCpEntry(activity.roomId, partner, activity.myName)
                return
            }
        }
    }
}
