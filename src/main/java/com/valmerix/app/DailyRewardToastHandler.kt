/*
 * Last step of the daily reward chain: it shows a toast naming the credited amount, then dismisses
 * the rewards dialog.
 */
package com.valmerix.app

import android.app.AlertDialog
import android.content.Context
import android.widget.Toast

internal class DailyRewardToastHandler(
    private val ctx: Context,
    private val reward: Long,
    private val dialog: AlertDialog
) : (Unit) -> Unit {
    override fun invoke(it: Unit) {
        Toast.makeText(ctx, "🎉 مبروك! استلمت $reward كوينز بنجاح", Toast.LENGTH_SHORT).show()
        dialog.dismiss()
    }
}
