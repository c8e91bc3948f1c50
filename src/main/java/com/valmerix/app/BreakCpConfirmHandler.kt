/*
 * Runs when breaking a CP is confirmed: it takes the non-empty name, shows a toast if there is
 * none, and otherwise calls CpManager.breakCp and shows its result in a toast on the UI thread.
 */
package com.valmerix.app

import android.widget.Toast

internal class BreakCpConfirmHandler(
    private val activity: RoomActivity,
) : (String, String) -> Unit {
    override fun invoke(love: String, friend: String) {
        // love takes precedence, so when both names are set the reason is "love".
        val reason = when {
            love.isNotEmpty() -> "love"
            else -> "friend"
        }
        val targetName = love.ifEmpty { friend }
        if (targetName.isEmpty()) {
            activity.runOnUiThread {
                Toast.makeText(activity, L10n.t("ما عندك سي بي"), Toast.LENGTH_SHORT).show()
            }
            return
        }
        CpManager.breakCp(activity.myUserId, reason) { res ->
            activity.runOnUiThread {
                // Any result other than "ok" is shown as the toast text itself.
                if (res != "ok") {
                    Toast.makeText(activity, res, Toast.LENGTH_SHORT).show()
                    return@runOnUiThread
                }
                Toast.makeText(activity, L10n.t("فككت السي بي 💔"), Toast.LENGTH_SHORT).show()
            }
        }
    }
}
