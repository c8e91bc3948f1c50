/*
 * After a ban is stored, shows a long toast with the banned display ID and the ban length in
 * hours.
 */
package com.valmerix.app

import android.widget.Toast

class BanAccountSuccess(
    private val activity: RankPanelActivity,
    private val displayId: String,
    private val safeHours: Long,
) : (Unit) -> Unit {

    override fun invoke(it: Unit) {
        Toast.makeText(
            activity,
            "✅ حُظر $displayId ($safeHours ساعة)",
            Toast.LENGTH_LONG
        ).show()
    }
}
