package com.valmerix.app

import android.os.Bundle

internal class OpenGameSheetAction(
    private val activity: RoomActivity,
) : () -> Unit {
    override fun invoke() {
        GameBottomSheet().apply {
            // Ids go in arguments rather than the constructor, so a recreated fragment still has
            // them.
            arguments = Bundle().apply {
                putString("roomId", activity.roomId)
                putString("displayId", activity.myDisplayId)
                putString("userId", activity.myUserId)
            }
        }.show(activity.supportFragmentManager, "GameBottomSheet")
    }
}
