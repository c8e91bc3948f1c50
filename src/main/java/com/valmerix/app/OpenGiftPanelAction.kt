/*
 * Creates a new GiftManager on each call and opens its gift panel, passing a callback that shows
 * the combo gift button.
 */
package com.valmerix.app

internal class OpenGiftPanelAction(
    private val activity: RoomActivity,
) : () -> Unit {
    override fun invoke() {
        GiftManager(activity).openGiftPanel(
            activity.roomId, activity.myDisplayId, activity.myUserId,
            { activity.showComboGiftButton() }
        )
    }
}
