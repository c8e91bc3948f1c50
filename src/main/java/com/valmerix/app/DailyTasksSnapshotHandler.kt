/*
 * Turns the user's dailyCheckIn snapshot into the state of the seven-day reward strip and arms the
 * claim button. The effective streak comes from the stored date and streak, then each day card is
 * coloured and the button toggled. On click it picks the next streak and reward and starts the
 * chain: bank check, then bank deduction, then user credit.
 */
package com.valmerix.app

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.widget.Button
import android.widget.LinearLayout
import com.valmerix.rvdb.DataSnapshot
import com.valmerix.rvdb.RvDatabase

internal class DailyTasksSnapshotHandler(
    private val dayCards: ArrayList<LinearLayout>,
    private val btnClaim: Button,
    private val rewards: List<Long>,
    private val db: RvDatabase,
    private val ctx: Context,
    private val uid: String,
    private val dialog: AlertDialog
) : (DataSnapshot) -> Unit {
    override fun invoke(snap: DataSnapshot) {
        // Dates are compared as yyyy-MM-dd strings in the device's default time zone. A missing
        // date becomes empty and matches neither today nor yesterday.
        val lastDate = snap.child("lastCheckInDate").value?.toString() ?: ""
        val lastStreak = (snap.child("streak").value as? Number)?.toInt() ?: 0

        val dateFmt = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US)
        val todayStr = dateFmt.format(java.util.Date())

        val cal = java.util.Calendar.getInstance()
        cal.add(java.util.Calendar.DAY_OF_YEAR, -1)
        val yesterdayStr = dateFmt.format(cal.time)

        // A streak survives only if the last claim was today or yesterday. For example, a claim
        // two days ago with streak 4 gives 0, so only day 1 is marked as next.
        val streak = if (lastDate == todayStr || lastDate == yesterdayStr) lastStreak else 0
        val isClaimedToday = (lastDate == todayStr)

        // Update UI cells
        for (i in 0 until 7) {
            val day = i + 1
            val isNext = !isClaimedToday && (day == streak + 1)
            val isPast = if (isClaimedToday) (day <= streak) else (day <= streak)

            dayCards[i].setBackgroundColor(
                when {
                    isNext -> Color.parseColor("#FF9800") // برتقالي لليوم التالي
                    isPast -> Color.parseColor("#4CAF50") // أخضر للأيام المستلمة
                    else -> Color.parseColor("#2A2A3D") // رمادي باهت
                }
            )
        }

        btnClaim.text = if (isClaimedToday) "✓ تم استلام مكافأة اليوم" else "استلام مكافأة اليوم 🪙"
        btnClaim.isEnabled = !isClaimedToday
        btnClaim.setBackgroundColor(if (isClaimedToday) Color.GRAY else Color.parseColor("#4CAF50"))

        btnClaim.setOnClickListener {
            btnClaim.isEnabled = false
            // For a claim yesterday with streak 3, nextStreak is 4. With no recent claim the
            // streak is 0, which gives 1. The yesterday branch has no upper clamp, so streak 7
            // becomes 8.
            val nextStreak = if (lastDate == yesterdayStr) streak + 1 else if (!isClaimedToday) (streak + 1).coerceIn(1, 7) else streak
            // The index is clamped to the list, so a nextStreak of 8 still pays rewards[6].
            val reward = rewards[(nextStreak - 1).coerceIn(0, rewards.size - 1)]

            db.getReference("adminBank").child("coins").get().addOnSuccessListener(
                DailyRewardBankCheck(reward, ctx, db, uid, todayStr, nextStreak, dialog)
            )
        }
    }
}
