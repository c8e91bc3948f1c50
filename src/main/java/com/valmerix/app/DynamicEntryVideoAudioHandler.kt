package com.valmerix.app

import android.app.Activity

/**
 * Handler for dynamic gift *entry* animations: receives the resolved audio
 * source and plays whichever combination is available — video with separate
 * audio, muted video, standalone audio, or [onFail].
 */
class DynamicEntryVideoAudioHandler(
    private val vsrc: String?,
    private val activity: Activity,
    private val label: String,
    private val onFail: () -> Unit,
    private val poster: String
) : (String?) -> Unit {
    override fun invoke(audioPath: String?) {
        when {
            // Without a video source, audio plays alone if present; otherwise onFail runs.
            vsrc.isNullOrEmpty() -> when {
                !audioPath.isNullOrEmpty() -> GiftEffectManager.showAudioEffect(activity, audioPath, label, onFail)
                else -> onFail()
            }
            // vsrc is non-empty here: video plays with audio when it exists, muted otherwise.
            !audioPath.isNullOrEmpty() -> GiftEffectManager.showVideoWithAudio(activity, vsrc, label, poster, audioPath, onFail)
            else -> GiftEffectManager.showVideoMuted(activity, vsrc, label, poster, false, onFail)
        }
    }
}
