/*
 * Clears the mic seat selection by setting the index to -1, then stops any DJ playback.
 */
package com.valmerix.app

internal class ClearMicSelectionAction(
    private val activity: RoomActivity,
) : () -> Unit {
    override fun invoke() {
        activity.selectedMicIndex = -1
        activity.stopDjIfPlaying()
    }
}
