/*
 * Second step of the video chain: when the video source arrives, it loads the audio under the same
 * giftKeyId and hands both, with onFail, overlay and poster, onward.
 */
package com.valmerix.app

import android.app.Activity
import com.valmerix.app.AdminCustomSnapshotHandler.Companion.loadMedia

// Receives the loaded video source and then loads the audio
internal class AdminVideoAudioLoadCallback(private val aud: MediaInfo, private val activity: Activity, private val label: String, private val onFail: () -> Unit, private val overlay: () -> Unit, private val poster: String?, private val giftKeyId: String) : (String?) -> Unit {
    override fun invoke(s: String?) {
        // The video source s is not checked here; AdminVideoWithAudioCallback decides what to
        // show.
        loadMedia(activity, giftKeyId, "audio", aud, AdminVideoWithAudioCallback(s, activity, label, onFail, overlay, poster))
    }
}
