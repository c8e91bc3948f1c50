/*
 * Supplies the activity's isSpeakerOff flag, which is read again on each invocation.
 */
package com.valmerix.app

internal class IsSpeakerOffProvider(
    private val activity: RoomActivity,
) : () -> Boolean {
    override fun invoke(): Boolean = activity.isSpeakerOff
}
