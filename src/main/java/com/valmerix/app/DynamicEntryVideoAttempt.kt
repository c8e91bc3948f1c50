package com.valmerix.app

import android.app.Activity
import com.valmerix.app.AdminCustomSnapshotHandler.Companion.loadMedia

/**
 * Video attempt for dynamic gift *entry* animations: resolves (or assembles)
 * the video source, then passes it on to [DynamicEntryAudioLoader] so audio can
 * be loaded and the final video + audio effect played.
 */
class DynamicEntryVideoAttempt(
    private val vid: MediaInfo,
    private val aud: MediaInfo,
    private val activity: Activity,
    private val label: String,
    private val poster: String,
    private val adId: String
) : (() -> Unit) -> Unit {
    /**
     * Video resolves first, then audio; onFail is carried through both loads to the final handler.
     */
    override fun invoke(onFail: () -> Unit) {
        loadMedia(activity, adId, "video", vid,
            DynamicEntryAudioLoader(aud, activity, label, onFail, poster, adId))
    }
}
