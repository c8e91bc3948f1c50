package com.valmerix.app

internal class ShowUsersListAction(
    internal val activity: RoomActivity,
) : () -> Unit {
    /**
     * Same effect as ShowUsersPanelAction; both call showUsersList on the activity.
     */
    override fun invoke() {
        activity.showUsersList()
    }
}
