/*
 * Flips isMuted, then pushes the new value to the selected seat's muted node and to the local
 * voice mute, and logs it.
 */
package com.valmerix.app

import android.util.Log

internal class ToggleMicMuteAction(
    private val activity: RoomActivity,
) : () -> Unit {
    override fun invoke() {
        activity.isMuted = !activity.isMuted
        val seatIdx = activity.selectedMicIndex
        // This is written only when a seat is selected and micManager is set; for index 2 it
        // writes mics/seat_2/muted.
        if (seatIdx >= 0 && activity.micManager != null) {
            activity.roomRef.child("mics").child("seat_$seatIdx").child("muted").setValue(activity.isMuted)
        }
        // \u2705 Real rtc mute toggle (mute \u0645\u062d\u0644\u064a\u0651 \u2014 \u064a\u0642\u0637\u0639 \u0627\u0644\u0635\u0648\u062a \u0639\u0646 \u0627\u0644\u0627\u062e\u0631\u064a\u0646)
        activity.roomVoice?.setLocalMuted(activity.isMuted)
        Log.i("RvVoiceDiag", "uiMute toggled muted=${activity.isMuted} seat=${seatIdx}")
    }
}
