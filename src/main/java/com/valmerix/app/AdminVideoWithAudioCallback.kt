/*
 * Final step of the video chain: picks the effect from which of the video and audio sources
 * loaded.
 */
package com.valmerix.app

import android.app.Activity

// Receives the loaded audio source; vsrc is the video source loaded before it
internal class AdminVideoWithAudioCallback(private val vsrc: String?, private val activity: Activity, private val label: String, private val onFail: () -> Unit, private val overlay: () -> Unit, private val poster: String?) : (String?) -> Unit {
    override fun invoke(s: String?) {
        // With no video, a non-empty audio source still shows an audio effect, for example vsrc
        // empty and s present; otherwise onFail runs.
        if (vsrc == null || vsrc.isEmpty()) {
            if (!s.isNullOrEmpty()) { GiftEffectManager.showAudioEffect(activity, s, label) { onFail() }; overlay() }
            else onFail()
            return
        }
        if (!s.isNullOrEmpty()) {
            GiftEffectManager.showVideoWithAudio(activity, vsrc, label, poster.orEmpty(), s) { onFail() }
            overlay()
        } else {
            // Video with no audio plays muted; a null poster becomes an empty string.
            GiftEffectManager.showVideoMuted(activity, vsrc, label, poster.orEmpty(), false) { onFail() }
            overlay()
        }
    }
}
