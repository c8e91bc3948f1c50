/*
 * After an admin is removed, shows a short localized toast and reloads the team list.
 */
package com.valmerix.app

import android.widget.Toast

class RemoveAdminDone(private val activity: RankPanelActivity) : (Unit) -> Unit {

    override fun invoke(it: Unit) {
        Toast.makeText(
            activity,
            L10n.t("تمت الإزالة"),
            Toast.LENGTH_SHORT
        ).show()
        activity.loadTeam()
    }
}
