/*
 * Reads the coin wallet balance from a snapshot and shows a dialog with that balance, a recipient
 * ID field and a coin amount field. The send button checks the input against the balance read here
 * and calls the owner's agentSendCoins only when every check passes.
 */
package com.valmerix.app

import android.graphics.Color
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.valmerix.rvdb.DataSnapshot

/**
 * يقرأ رصيد الكوينز من الـ Snapshot ويعرض حوار إرسال بمعرّف المستلم ومبلغ الكوينز.
 */
class AgentSendDialogCallback(
    private val owner: ProfileFragment
) : (DataSnapshot) -> Unit {

    override fun invoke(wafirBalSnap: DataSnapshot) {
        // A missing or non-numeric balance counts as 0, so any positive amount is then refused by
        // the balance check below.
        val realBal = wafirBalSnap.value?.toString()?.toLongOrNull() ?: 0L

        val balText = TextView(owner.requireContext()).apply {
            text = "🅿️ رصيدك في المحفظة: ${realBal} 🪙"
            setTextColor(Color.parseColor("#FFD700"))
            textSize = 15f
            setPadding(16, 8, 16, 8)
        }
        val inId = EditText(owner.requireContext()).apply {
            hint = L10n.t("Display ID للمستخدم (A123456)")
            inputType = android.text.InputType.TYPE_CLASS_TEXT
        }
        val inAmt = EditText(owner.requireContext()).apply {
            hint = "عدد الكونز 🪙 (متوفر $realBal)"
            inputType = android.text.InputType.TYPE_CLASS_NUMBER
        }
        val wrap = LinearLayout(owner.requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            addView(balText)
            addView(inId)
            addView(inAmt)
        }

        AlertDialog.Builder(owner.requireContext())
            .setTitle(L10n.t("🛡️ إرسال كونز (وكيل شحن)"))
            .setView(wrap)
            .setPositiveButton(L10n.t("إرسال")) { _, _ ->
                val targetId = inId.text.toString().trim()
                val amt = inAmt.text.toString().trim().toLongOrNull()
                // Empty ID, non-numeric text or an amount of 0 or less shows a toast and sends
                // nothing; for example "abc" parses to null.
                if (targetId.isEmpty() || amt == null || amt <= 0L) {
                    Toast.makeText(owner.requireContext(), L10n.t("أدخل الـID والمبلغ صحيحاً"), Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                // Compares against the balance read when the dialog opened, not a fresh read; with
                // balance 100, an amount of 150 is refused.
                if (amt > realBal) {
                    Toast.makeText(owner.requireContext(), "❌ المحفظة غير كافية (متوفر $realBal)", Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                owner.agentSendCoins(targetId, amt)
            }
            .setNegativeButton(L10n.t("إلغاء"), null)
            .show()
    }
}
