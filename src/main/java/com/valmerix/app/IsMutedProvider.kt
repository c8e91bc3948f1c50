/*
 * Supplies the activity's isMuted flag, which is read again on each invocation.
 */
package com.valmerix.app

internal class IsMutedProvider(
    internal val activity: RoomActivity,
) : () -> Boolean {
    override fun invoke(): Boolean = activity.isMuted
}
