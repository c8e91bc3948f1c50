/*
 * Shows a given person's agencies snapshot: a short toast when the snapshot does not exist,
 * otherwise a dialog with one line per child key.
 */
package com.valmerix.app

import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.valmerix.rvdb.DataSnapshot

class TeamAgenciesDialog(
    private val activity: RankPanelActivity,
    private val name: String
) : (DataSnapshot) -> Unit {
    override fun invoke(aSnap: DataSnapshot) {
        if (!aSnap.exists()) {
            Toast.makeText(
                activity,
                name + " ما فتح وكالات", Toast.LENGTH_SHORT
            ).show()
            return
        }
        val sb = StringBuilder()
        // Only child keys are shown, and the values under each agency are ignored.
        aSnap.children.forEach { child -> sb.append(L10n.t("🏢 وكالة ")).append(child.key).append("\n") }
        AlertDialog.Builder(activity)
            .setTitle("وكالات " + name)
            .setMessage(sb.toString())
            .setPositiveButton(L10n.t("حسناً"), null)
            .show()
    }
}
