package com.valmerix.app

internal class ShowUsersPanelAction(
    private val activity: RoomActivity,
) : () -> Unit {
    override fun invoke() {
        // Same effect as ShowUsersListAction; both call showUsersList on the activity.
        activity.showUsersList()
    }
}
