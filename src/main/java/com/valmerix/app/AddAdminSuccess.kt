/*
 * After the admin write succeeds, shows a long toast naming the target, then calls loadTeam so the
 * new admin appears.
 */
package com.valmerix.app

import android.widget.Toast

class AddAdminSuccess(
    private val activity: RankPanelActivity,
    private val targetName: String,
) : (Unit) -> Unit {

    override fun invoke(it: Unit) {
        Toast.makeText(
            activity,
            "✅ أصبح $targetName أدمن بفريقك — عمولته 1.5$ وأنت 3$ من وكالاتو",
            Toast.LENGTH_LONG
        ).show()
        activity.loadTeam()
    }
}
