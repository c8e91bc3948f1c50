/*
 * Zero-argument callback that forwards each call to the activity's minimizeRoom.
 */
package com.valmerix.app

internal class MinimizeRoomAction(
    private val activity: RoomActivity,
) : () -> Unit {
    override fun invoke() {
        activity.minimizeRoom()
    }
}
