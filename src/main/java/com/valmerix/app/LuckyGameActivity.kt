/*
 * Runs a high/low dice round. A button press places the bet through gameBet, and settleRound
 * decides the payout. Only then are two dice values picked whose sum agrees with that outcome. A
 * positive payout counts as a win, so a win on high shows a sum of 8–12 and a win on low shows
 * 2–6, while a loss shows a sum from the opposite range. animateRoll spins both dice, then writes
 * the faces and total and passes on to showResult.
 */
package com.valmerix.app

import android.graphics.Color
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.Button
import android.widget.TextView
import kotlin.random.Random

/**
 * 🍀 لعبة الحظ — نرد → أعلى/أسفل
 */
class LuckyGameActivity : BaseBetGameActivity() {

    private lateinit var tvDice1: TextView
    private lateinit var tvDice2: TextView
    private lateinit var tvSum: TextView
    private lateinit var btnLow: Button
    private lateinit var btnHigh: Button

    override fun gameTitle() = L10n.t("النرد")
    override fun gameEmoji() = "🎲"
    override fun gameKey() = "lucky_game"
    override fun layoutId()  = R.layout.activity_dice_game

    override fun setupGame() {
        tvDice1 = findViewById(R.id.tvDice1)
        tvDice2 = findViewById(R.id.tvDice2)
        tvSum   = findViewById(R.id.tvSum)
        btnLow  = findViewById(R.id.btnLow)
        btnHigh = findViewById(R.id.btnHigh)

        setCam(tvDice1); setCam(tvDice2)

        btnLow.setOnClickListener  { roll(high = false) }
        btnHigh.setOnClickListener { roll(high = true)  }
    }

    private fun roll(high: Boolean) {
        gameBet {
            settleRound(2.0) { round ->
                val win = round.payout > 0L
                // nextInt's upper bound is exclusive, so (8, 13) gives 8–12 and (2, 7) gives 2–6;
                // 7 is never produced.
                val sum = if (win) {
                    if (high) Random.nextInt(8, 13) else Random.nextInt(2, 7)
                } else {
                    if (high) Random.nextInt(2, 7) else Random.nextInt(8, 13)
                }
                animateRoll(sum, high, win, round.payout)
            }
        }
    }

    private fun animateRoll(sum: Int, high: Boolean, won: Boolean, payout: Long) {
        // The first die is drawn first so that the second, sum minus d1, still lands in 1–6.
        val d1  = rollForSum(sum)
        val d2  = sum - d1
        // تدوير النردين
        tvDice1.animate().rotationX(360f).rotationY(360f).setDuration(400)
            .setInterpolator(AccelerateDecelerateInterpolator()).start()
        tvDice2.animate().rotationX(-360f).rotationY(-360f).setDuration(400)
            .setInterpolator(AccelerateDecelerateInterpolator()).start()
        // The 450 ms delay outlasts the 400 ms spin, so the faces change only after the rotation
        // ends.
        tvDice1.postDelayed({
            tvDice1.text = d1.toString()
            tvDice2.text = d2.toString()
            tvSum.text   = L10n.t("الإجمالي: %d", sum)
            GameSoundManager.spin()
            showResult(sum, won, payout)
        }, 450)
    }

    // توليد رقمين بمجموع محدد
    private fun rollForSum(sum: Int): Int {
        // For sum 9, min is 3 and max is 6, so d1 is 3–6 and d2 is 6–3; for sum 2 both bounds are
        // 1.
        val min = maxOf(1, sum - 6); val max = minOf(6, sum - 1)
        return if (max >= min) Random.nextInt(min, max + 1) else 6
    }

    private fun showResult(sum: Int, won: Boolean, payout: Long) {
        tvSum.text = L10n.t("الإجمالي: %d", sum)
        tvSum.setTextColor(Color.parseColor("#FFD700"))
        if (won) {
            playWin()
            tvResult.text = L10n.t("🎉 فوز! +%s", formatNum(payout))
            tvResult.setTextColor(Color.parseColor("#10B981"))
            floatReward("+${formatNum(payout)}")
        } else {
            playLose()
            // A loss shows the stake held in currentBet, not the payout, which is zero here.
            tvResult.text = L10n.t("❌ خسارة! -%s", formatNum(currentBet))
            tvResult.setTextColor(Color.parseColor("#EF4444"))
        }
    }

    companion object { init { L10n.register(mapOf("النرد" to "Dice", "الإجمالي: %d" to "Total: %d",
        "🤝 تعادل (7)! أعيد الرهان" to "🤝 Draw (7)! Bet returned",
        "🎉 فوز! +%s" to "🎉 Win! +%s",
        "❌ خسارة! -%s" to "❌ Lose! -%s")) } }
}
