package com.valmerix.app

import android.app.Activity
import com.valmerix.app.AdminCustomSnapshotHandler.Companion.loadMedia

/**
 * Handler for dynamic gift *entry* animations: receives the resolved video
 * source and loads the audio, passing both on to [DynamicEntryVideoAudioHandler].
 */
class DynamicEntryAudioLoader(
    private val aud: MediaInfo,
    private val activity: Activity,
    private val label: String,
    private val onFail: () -> Unit,
    private val poster: String,
    private val adId: String
) : (String?) -> Unit {
    override fun invoke(vsrc: String?) {
        // Audio is loaded even when vsrc is null, so audio can still play on its own.
        loadMedia(activity, adId, "audio", aud,
            DynamicEntryVideoAudioHandler(vsrc, activity, label, onFail, poster))
    }
}
