/*
 * Ignores the exception and shows the plain entry burst with the user's name instead.
 */
package com.valmerix.app

import android.app.Activity

internal class DynamicEntryErrorHandler(
    private val activity: Activity,
    private val name: String
) : (Exception) -> Unit {
    override fun invoke(exception: Exception) { GiftEffectManager.showEntryBurst(activity, "🎉", name) }
}
