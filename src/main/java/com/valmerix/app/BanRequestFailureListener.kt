/*
 * Shows a failed ban request's exception message to the user as a long toast on the panel
 * activity.
 */
package com.valmerix.app

import android.widget.Toast

class BanRequestFailureListener(private val activity: RankPanelActivity): (Exception) -> Unit {
    override fun invoke(e: Exception) {
        Toast.makeText(activity, "❌ "+e.message, Toast.LENGTH_LONG).show()
    }

}
