package com.valmerix.app

internal class ToggleFollowAction(
    private val activity: RoomActivity,
) : () -> Unit {
    /**
     * Holds no state; each invoke goes straight to toggleFollowRoom.
     */
    override fun invoke() {
        activity.toggleFollowRoom()
    }
}
