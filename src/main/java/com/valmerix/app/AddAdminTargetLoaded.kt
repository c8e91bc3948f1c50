/*
 * Promotes a loaded user to admin under the current user's team. It reads the target's rank
 * through RankEngine, refuses the ranks superAdmin and owner, then writes all changes in one
 * updateChildren call and hands the result to AddAdminSuccess or AddAdminFailure.
 */
package com.valmerix.app

import android.widget.Toast
import com.valmerix.rvdb.DataSnapshot

class AddAdminTargetLoaded(
    private val activity: RankPanelActivity,
    private val displayId: String,
    private val targetUid: String,
) : (DataSnapshot) -> Unit {

    override fun invoke(target: DataSnapshot) {
        val targetRank = RankEngine.rankOf(target)
        if (targetRank == "superAdmin" || targetRank == "owner") {
            Toast.makeText(
                activity,
                L10n.t("❌ لا يمكن إضافته كأدمن لفريقك"),
                Toast.LENGTH_LONG
            ).show()
            return
        }
        // Without a stored name, the display ID serves as the label.
        val targetName = target.child("name").value?.toString() ?: displayId
        val updates = HashMap<String, Any?>()
        updates["users/$targetUid/rank"] = "admin"
        updates["users/$targetUid/canOpenAgency"] = true
        updates["users/$targetUid/superAdminDisplayId"] = activity.myDisplayId
        updates["superAdmins/${activity.myDisplayId}/uid"] = activity.myUid
        updates["superAdmins/${activity.myDisplayId}/name"] = activity.myName
        updates["superAdmins/${activity.myDisplayId}/admins/$displayId"] = mapOf(
            "uid" to targetUid,
            "name" to targetName,
            "addedAt" to System.currentTimeMillis()
        )
        // The user fields and the superAdmins team entry go out in a single updateChildren map
        // keyed by full paths.
        activity.db.updateChildren(updates)
            .addOnSuccessListener(AddAdminSuccess(activity, targetName))
            .addOnFailureListener(AddAdminFailure(activity))
    }
}
