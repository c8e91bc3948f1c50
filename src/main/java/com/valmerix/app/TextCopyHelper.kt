/*
 * Shows a dialog holding selectable text and copies either the selected part or, when nothing is
 * selected, the whole text to the clipboard, then confirms with a short toast. Its Arabic labels
 * are registered with L10n when the object is first used and looked up through L10n.t when shown.
 */
package com.valmerix.app

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog

object TextCopyHelper {
  /**
   * Runs once, on first access to the object, so the labels are registered before any dialog asks
   * for them.
   */
  init {
    L10n.register(
        mapOf(
            "📋 نسخ المحدد" to "📋 Copy selected",
            "إغلاق" to "Close",
            "📋 تم النسخ" to "📋 Copied"))
  }

  fun copyWithSelection(context: Context, title: String, text: String) {
    // An EditText holds the text so the user can drag a selection over it.
    val input = EditText(context).apply {
      setText(text)
      setTextIsSelectable(true)
      setFocusable(true)
      setPadding(24, 12, 24, 12)
      textSize = 14f
    }
    AlertDialog.Builder(context)
      .setTitle(title)
      .setView(input)
      .setPositiveButton(L10n.t("📋 نسخ المحدد")) { _, _ ->
        // A backwards selection has its start after its end
        val selected =
          input.text.subSequence(
            minOf(input.selectionStart, input.selectionEnd),
            maxOf(input.selectionStart, input.selectionEnd)).toString()
        // With no selection, or with start equal to end (for example 5 and 5), the result is
        // empty, so the whole text is copied instead.
        copy(context, selected.ifEmpty { input.text.toString() })
      }
      .setNegativeButton(L10n.t("إغلاق"), null)
      .show()
  }

  /**
   * Puts plain text on the system clipboard under the label "copied", replacing the current
   * primary clip.
   */
  fun copy(context: Context, text: String) {
    val clipboard =
      context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    clipboard.setPrimaryClip(ClipData.newPlainText("copied", text))
    Toast.makeText(context, L10n.t("📋 تم النسخ"), Toast.LENGTH_SHORT).show()
  }
}
