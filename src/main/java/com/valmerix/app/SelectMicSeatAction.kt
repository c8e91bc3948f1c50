/*
 * Stores the given mic's index as the activity's selectedMicIndex.
 */
package com.valmerix.app

class SelectMicSeatAction(
    private val activity: RoomActivity,
    private val mic: MicModel
) : () -> Unit {
    override fun invoke() {
        activity.selectedMicIndex = mic.index
    }
}
