/*
 * Sets selectedMicIndex to -1, then calls stopDjIfPlaying.
 */
package com.valmerix.app

class ClearSeatSelectionAction(private val activity: RoomActivity) : () -> Unit {
    override fun invoke() {
        activity.selectedMicIndex = -1
        activity.stopDjIfPlaying()
    }
}
