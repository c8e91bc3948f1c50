/*
 * Returns the activity's myDisplayId at call time, so later changes to it are seen.
 */
package com.valmerix.app

internal class MyDisplayIdProvider(
    internal val activity: RoomActivity,
) : () -> String {
    override fun invoke(): String = activity.myDisplayId
}
