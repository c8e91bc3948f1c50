/*
 * Wraps two platform calls: it builds a NotificationChannel from the given id, name and
 * importance, and starts a foreground service from the activity; noOp does nothing.
 */
package com.valmerix.app

import android.app.NotificationChannel
import android.content.ComponentName
import android.content.Intent

/** API-level helpers used by RoomActivity. */
internal object RoomActivityApiModelHelper {
    fun createNotificationChannel(channelId: String, channelName: CharSequence, importance: Int): NotificationChannel =
        NotificationChannel(channelId, channelName, importance)

    fun startForegroundService(activity: RoomActivity, intent: Intent): ComponentName? = activity.startForegroundService(intent)

    fun noOp() {}
}
