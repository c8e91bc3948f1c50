package com.valmerix.app

import android.app.Activity

/**
 * Handler for dynamic gift *entry* animations: receives the resolved
 * image path (or null) and displays the image effect, falling back via
 * [fallback] if the image is unavailable.
 */
class DynamicEntryImageHandler(
    private val activity: Activity,
    private val label: String,
    private val fallback: () -> Unit
) : (String?) -> Unit {
    override fun invoke(imgPath: String?) {
        // Null or empty paths run the fallback at once; otherwise showImageEffect is handed the
        // fallback.
        if (!imgPath.isNullOrEmpty()) GiftEffectManager.showImageEffect(activity, imgPath, label, fallback)
        else fallback()
    }
}
