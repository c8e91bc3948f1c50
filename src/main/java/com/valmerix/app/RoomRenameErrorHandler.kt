/*
 * Shows the exception's message, prefixed with a cross mark, as a short toast.
 */
package com.valmerix.app

internal class RoomRenameErrorHandler(private val activity: RoomActivity) : (Exception) -> Unit {
    override fun invoke(e: Exception) { android.widget.Toast.makeText(activity, L10n.t("❌ %1\$s", e.message), android.widget.Toast.LENGTH_SHORT).show() }
}
