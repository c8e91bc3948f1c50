package com.valmerix.app

internal class ShowTopGiftersAction(
    private val activity: RoomActivity,
) : () -> Unit {
    /**
     * Holds the activity reference; invoke only while that activity is alive.
     */
    override fun invoke() {
        activity.showTopGiftersDialog()
    }
}
