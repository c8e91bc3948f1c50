/*
 * Starts a video gift attempt: invoked with a failure callback, it loads the video under giftKeyId
 * and threads onFail through AdminVideoAudioLoadCallback, which loads the audio next.
 */
package com.valmerix.app

import android.app.Activity
import com.valmerix.app.AdminCustomSnapshotHandler.Companion.loadMedia

internal class AdminVideoAttemptCallback(private val vid: MediaInfo, private val aud: MediaInfo, private val activity: Activity, private val label: String, private val overlay: () -> Unit, private val poster: String?, private val giftKeyId: String) : (() -> Unit) -> Unit {
    override fun invoke(onFail: () -> Unit) {
        loadMedia(activity, giftKeyId, "video", vid, AdminVideoAudioLoadCallback(aud, activity, label, onFail, overlay, poster, giftKeyId))
    }
}
