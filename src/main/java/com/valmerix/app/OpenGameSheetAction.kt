/*
 * Opens a GameBottomSheet tagged "GameBottomSheet" on the activity's fragment manager, with the
 * room id, display id and user id as arguments.
 */
package com.valmerix.app

import android.os.Bundle

internal class OpenGameSheetAction(
    private val activity: RoomActivity,
) : () -> Unit {
    override fun invoke() {
        GameBottomSheet().apply {
            arguments = Bundle().apply {
                // The labeled this reads this class's activity field, not any activity member
                // reachable through the nested apply receivers.
                putString("roomId", this@OpenGameSheetAction.activity.roomId)
                putString("displayId", this@OpenGameSheetAction.activity.myDisplayId)
                putString("userId", this@OpenGameSheetAction.activity.myUserId)
            }
        }.show(activity.supportFragmentManager, "GameBottomSheet")
    }
}
