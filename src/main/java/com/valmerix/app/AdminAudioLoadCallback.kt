/*
 * Second step of an image-plus-audio gift load: once loadMedia delivers the image source, it loads
 * the audio under the same giftKeyId.
 */
package com.valmerix.app

import android.app.Activity
import com.valmerix.app.AdminCustomSnapshotHandler.Companion.loadMedia

// Receives the loaded image source and then loads the audio
internal class AdminAudioLoadCallback(private val aud: MediaInfo, private val activity: Activity, private val label: String, private val noMediaFallback: () -> Unit, private val overlay: () -> Unit, private val giftKeyId: String) : (String?) -> Unit {
    override fun invoke(s: String?) {
        // The image source s may be null or empty here; AdminImageAudioCallback checks it only
        // after the audio arrives.
        loadMedia(activity, giftKeyId, "audio", aud, AdminImageAudioCallback(s, activity, label, noMediaFallback, overlay))
    }
}
