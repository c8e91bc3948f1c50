/*
 * Shows the alert that confirms a withdrawal request, with the amount the user gets and the
 * agency's cut. Its English texts are registered with L10n once, when the object is first used, so
 * they are in place before showWithdraw looks them up.
 */
package com.valmerix.app

import android.content.Context
import androidx.appcompat.app.AlertDialog

/** تأكيد طلب السحب: the net amount that the user receives and the agency's commission. */
object WithdrawSuccessDialog {

    init {
        L10n.register(mapOf(
            "✅ تم إرسال طلب السحب" to "✅ Withdrawal request sent",
            "ستستلم: %1\$s\nعمولة الوكالة: %2\$s\nيراجع المالك طلبك ويرسل المبلغ إلى طريقة الاستلام المحفوظة." to
                "You will receive: %1\$s\nAgency commission: %2\$s\nThe owner reviews your request and sends the amount to your saved payout method.",
            "حسناً" to "OK"
        ))
    }

    /**
     * Both amounts are in cents. The net amount fills %1$s and the commission fills %2$s, so
     * swapping the arguments swaps the two lines.
     */
    fun showWithdraw(context: Context, commissionCents: Long, hostNetCents: Long) {
        AlertDialog.Builder(context)
            .setTitle(L10n.t("✅ تم إرسال طلب السحب"))
            .setMessage(L10n.t(
                "ستستلم: %1\$s\nعمولة الوكالة: %2\$s\nيراجع المالك طلبك ويرسل المبلغ إلى طريقة الاستلام المحفوظة.",
                WithdrawEngine.formatDollars(hostNetCents), WithdrawEngine.formatDollars(commissionCents)))
            .setPositiveButton(L10n.t("حسناً"), null)
            .show()
    }
}
