package com.valmerix.app

import android.app.Activity

/**
 * Handler for dynamic gift *entry* animations: receives the resolved
 * audio path (or null) and plays the audio effect, falling back via [fallback].
 */
class DynamicEntryAudioHandler(
    private val activity: Activity,
    private val label: String,
    private val fallback: () -> Unit
) : (String?) -> Unit {
    override fun invoke(audioPath: String?) {
        // Null and empty paths both run the fallback at once; otherwise showAudioEffect is handed
        // it.
        if (!audioPath.isNullOrEmpty()) GiftEffectManager.showAudioEffect(activity, audioPath, label, fallback)
        else fallback()
    }
}
