package com.valmerix.app

import android.app.Activity

// Receives the loaded audio source; isrc is the image source loaded before it
internal class AdminImageAudioCallback(private val isrc: String?, private val activity: Activity, private val label: String, private val noMediaFallback: () -> Unit, private val overlay: () -> Unit) : (String?) -> Unit {
    override fun invoke(s: String?) {
        // The image is required and the audio optional: missing audio still shows the image, while
        // a missing image falls back.
        if (isrc != null && isrc.isNotEmpty()) {
            GiftEffectManager.showImageEffect(activity, isrc, label) { noMediaFallback() }
            if (!s.isNullOrEmpty()) GiftEffectManager.playCustomAudio(activity, s)
            overlay()
        } else noMediaFallback()
    }
}
