/*
 * Copies a member's shown ID to the clipboard and confirms with a short toast.
 */
package com.valmerix.app

class CopyDisplayIdAction(
    private val targetDisplay: String,
    private val activity: RoomActivity
) : () -> Unit {
    override fun invoke() {
        // The clipboard gets what displayIdOverride returns for targetDisplay and an empty map,
        // not always targetDisplay itself.
        val shown = StoreRepository.displayIdOverride(
            targetDisplay,
            emptyMap()
        )
        val cm = activity.getSystemService(android.content.ClipboardManager::class.java)
        cm.setPrimaryClip(android.content.ClipData.newPlainText("id", shown))
        android.widget.Toast.makeText(
            activity,
            L10n.t("تم نسخ المعرف"),
            android.widget.Toast.LENGTH_SHORT
        ).show()
    }
}
