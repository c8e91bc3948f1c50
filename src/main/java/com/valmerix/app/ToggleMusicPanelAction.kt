/*
 * Shows or hides the music panel; any state other than VISIBLE, including INVISIBLE, becomes
 * VISIBLE.
 */
package com.valmerix.app

import android.view.View

internal class ToggleMusicPanelAction(
    private val activity: RoomActivity,
) : () -> Unit {
    override fun invoke() {
        val panel = activity.findViewById<View>(R.id.musicPanel)
        panel.visibility = if (panel.visibility == View.VISIBLE) View.GONE else View.VISIBLE
    }
}
