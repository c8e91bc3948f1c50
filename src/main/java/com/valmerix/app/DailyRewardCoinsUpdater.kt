/*
 * Credits a claimed reward to the user by writing the current coins plus the reward. It then
 * stores today's date and the new streak under dailyCheckIn, and only after that write succeeds
 * does it confirm and close the dialog.
 */
package com.valmerix.app

import android.app.AlertDialog
import android.content.Context
import com.valmerix.rvdb.DataSnapshot
import com.valmerix.rvdb.RvDatabase

internal class DailyRewardCoinsUpdater(
    private val db: RvDatabase,
    private val uid: String,
    private val reward: Long,
    private val todayStr: String,
    private val nextStreak: Int,
    private val ctx: Context,
    private val dialog: AlertDialog
) : (DataSnapshot) -> Unit {
    override fun invoke(userSnap: DataSnapshot) {
        // A missing or non-numeric balance reads as zero, so a user with no coins node ends up
        // with exactly the reward.
        val coins = (userSnap.value as? Number)?.toLong() ?: 0L
        db.getReference("users").child(uid).child("coins").setValue(coins + reward)
        // تحديث تاريخ آخر استلام والسلسلة
        db.getReference("users").child(uid).child("dailyCheckIn")
            .setValue(mapOf("lastCheckInDate" to todayStr, "streak" to nextStreak))
            .addOnSuccessListener(DailyRewardToastHandler(ctx, reward, dialog))
    }
}
