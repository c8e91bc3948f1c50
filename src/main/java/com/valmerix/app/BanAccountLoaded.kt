/*
 * Writes a timed account ban once the user's record has loaded, copying its name and device ID
 * into the ban entry and reporting through BanAccountSuccess or BanAccountFailure.
 */
package com.valmerix.app

import com.valmerix.rvdb.DataSnapshot

class BanAccountLoaded(
    private val safeHours: Long,
    private val activity: RankPanelActivity,
    private val uid: String,
    private val reason: String,
    private val displayId: String,
) : (DataSnapshot) -> Unit {

    override fun invoke(u: DataSnapshot) {
        // The expiry is now plus hours in milliseconds, so 24 hours adds 86,400,000 ms.
        val until = System.currentTimeMillis() + safeHours * 3_600_000L
        // The issuer is recorded as the display ID, or as the UID when that is empty.
        activity.db.child("bans").child("accounts").child(uid).setValue(mapOf(
            "bannedUntil" to until,
            "reason"      to reason,
            "by"          to activity.myDisplayId.ifEmpty { activity.myUid },
            "at"          to System.currentTimeMillis(),
            "displayId"   to displayId,
            "name"        to (u.child("name").value?.toString() ?: ""),
            "uid"         to uid,
            "deviceId"    to (u.child("deviceId").value?.toString() ?: ""),
        )).addOnSuccessListener(BanAccountSuccess(activity, displayId, safeHours))
            .addOnFailureListener(BanAccountFailure(activity))
    }
}
