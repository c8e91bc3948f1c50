/*
 * Opens the agency screen for the room owner's agency. Given a snapshot holding the owner uid, it
 * reads users/<uid>/agentId and, if that is set, starts AgencyActivity with the agency id and the
 * viewer's display id. If the owner uid or the agentId is missing, it shows a toast instead.
 */
package com.valmerix.app

import android.content.Intent
import android.widget.Toast
import com.valmerix.rvdb.DataSnapshot
import com.valmerix.rvdb.RvDatabase

internal class OwnerAgencyHandler(
    private val activity: RoomActivity
) : (DataSnapshot) -> Unit {
    override fun invoke(ownerSnap: DataSnapshot) {
        val ownerUid = ownerSnap.value?.toString() ?: ""
        if (ownerUid.isEmpty()) {
            Toast.makeText(activity, L10n.t("لا توجد وكالة مرتبطة بالغرفة"), Toast.LENGTH_SHORT).show()
            return
        }
        RvDatabase.getInstance().reference
            .child("users").child(ownerUid).child("agentId").get()
            .addOnSuccessListener { agentSnap ->
                val agencyId = agentSnap.value?.toString() ?: ""
                if (agencyId.isEmpty()) {
                    Toast.makeText(activity, L10n.t("مالك الغرفة ليس وكيلاً"), Toast.LENGTH_SHORT).show()
                } else {
                    val i = Intent(activity, AgencyActivity::class.java)
                    i.putExtra("agencyId", agencyId)
                    i.putExtra("displayId", activity.myDisplayId)
                    activity.startActivity(i)
                }
            }
    }
}
