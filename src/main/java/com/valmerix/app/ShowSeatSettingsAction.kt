package com.valmerix.app

/**
 * Holds the activity reference, so it must not outlive that activity.
 */
internal class ShowSeatSettingsAction(
    internal val activity: RoomActivity,
) : () -> Unit {
    override fun invoke() {
        activity.showSeatSettings()
    }
}
