/*
 * Shows an audio-only gift effect when the loaded source is non-empty and then runs overlay; a
 * null or empty source calls noMediaFallback instead.
 */
package com.valmerix.app

import android.app.Activity

internal class AdminAudioOnlyCallback(private val activity: Activity, private val label: String, private val noMediaFallback: () -> Unit, private val overlay: () -> Unit) : (String?) -> Unit {
    override fun invoke(s: String?) {
        if (!s.isNullOrEmpty()) {
            GiftEffectManager.showAudioEffect(activity, s, label) { noMediaFallback() }
            overlay()
        } else noMediaFallback()
    }
}
