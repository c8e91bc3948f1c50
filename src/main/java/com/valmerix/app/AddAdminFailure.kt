/*
 * Shows a long toast with the exception's message when adding a team admin fails.
 */
package com.valmerix.app

import android.widget.Toast

class AddAdminFailure(private val activity: RankPanelActivity) : (Exception) -> Unit {

    override fun invoke(e: Exception) {
        Toast.makeText(
            activity,
            "❌ ${e.message}",
            Toast.LENGTH_LONG
        ).show()
    }
}
