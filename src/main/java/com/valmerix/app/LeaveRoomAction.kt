/*
 * Leaves the room by resetting the joined flag and the seat selection, then finishing the
 * activity.
 */
package com.valmerix.app

internal class LeaveRoomAction(
    private val activity: RoomActivity,
) : () -> Unit {
    override fun invoke() {
        activity.alreadyJoined = false
        activity.selectedMicIndex = -1
        activity.finish()
    }
}
