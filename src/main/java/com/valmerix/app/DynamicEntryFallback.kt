package com.valmerix.app

import android.app.Activity

/** Fallback for dynamic gift *entry* animations: shows a generic burst effect. */
class DynamicEntryFallback(
    private val activity: Activity,
    private val name: String
) : () -> Unit {
    override fun invoke() {
        // Shows the package emoji with the name as given, even when blank.
        GiftEffectManager.showEntryBurst(activity, "📦", name)
    }
}
