/*
 * Runs a three-power dragon duel on top of the shared betting flow: setupGame finds the views and
 * builds one tappable card per power, and a tap stores the choice and starts a bet. The round's
 * settlement decides win or loss, and the dragon's power is then picked to match that result from
 * the cycle order of the powers list. The enemy view starts mirrored and turns face-on before the
 * outcome appears.
 */
package com.valmerix.app

import android.graphics.Color
import android.view.Gravity
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Olympus - Rock Paper Scissors variants (3D)
 * User picks a power/element; the round's payout decides the outcome vs the dragon.
 */
class OlympusActivity : BaseBetGameActivity() {

    override fun gameEmoji() = "🐉"
    override fun gameTitle() = L10n.t("معركة التنين")
    override fun gameKey() = "olympus"
    override fun layoutId() = R.layout.activity_dragon_game

    companion object {
        /**
         * This init runs when the class loads, before the powers list below calls L10n.t, so the
         * labels come out translated.
         */
        init {
            L10n.register(mapOf(
                "معركة التنين" to "Dragon Fight",
                "صاعقة" to "Lightning",
                "جمجمة" to "Skull",
                "موجة" to "Wave",
                "%s اخترت %s!" to "%s You chose %s!",
                "🐉 اختار التنين %s %s!" to "🐉 Dragon chose %s %s!",
                "🔥 فزت! +%s" to "🔥 You win! +%s",
                "🤝 تعادل! أعيد الرهان" to "🤝 Draw! Bet returned",
                "💀 فاز التنين! -%s" to "💀 Dragon wins! -%s"
            ))
        }
    }

    private var playerPower: Power? = null
    private lateinit var powerRow: LinearLayout
    private lateinit var tvEnemy: TextView
    private lateinit var tvHint: TextView

    /**
     * Order matters: each entry beats the next one, wrapping around, and counterOf and beatenBy
     * rely on it.
     */
    private val powers = listOf(
        Power(L10n.t("صاعقة"), "⚡", Color.parseColor("#F59E0B")),
        Power(L10n.t("جمجمة"), "💀", Color.parseColor("#6B7280")),
        Power(L10n.t("موجة"), "🌊", Color.parseColor("#3B82F6"))
    )

    data class Power(val label: String, val emoji: String, val color: Int) {
        // true if this power beats the other one
        fun beats(other: Power): Boolean {
            // elemental RPS
            return (emoji == "⚡" && other.emoji == "💀") ||
                   (emoji == "💀" && other.emoji == "🌊") ||
                   (emoji == "🌊" && other.emoji == "⚡")
        }
    }

    override fun setupGame() {
        tvEnemy = findViewById(R.id.tvEnemy)
        powerRow = findViewById(R.id.powerRow)
        tvHint = findViewById(R.id.tvHint)

        buildPowers()
        setCam(tvEnemy)
        // Starts mirrored so the reveal in pickPower can turn it to 0 degrees.
        tvEnemy.rotationY = 180f
    }

    private fun buildPowers() {
        val d = resources.displayMetrics
        powers.forEach { p ->
            val b = TextView(this).apply {
                text = "${p.emoji}\n${p.label}"; textSize = 14f
                setTextColor(Color.WHITE); gravity = Gravity.CENTER; setLines(2)
                elevation = d.density * 8f
            }
            // Zero width with weight 1 splits the row equally among the cards; height and margins
            // are raw pixels, unlike the density-scaled elevation.
            val lp = LinearLayout.LayoutParams(0, 150, 1f).apply { marginStart = 6; marginEnd = 6 }
            b.layoutParams = lp
            b.background = cardBg(p.color, 14f)
            setCam(b)
            b.setOnClickListener { pickPower(p) }
            powerRow.addView(b)
        }
    }

    private fun pickPower(p: Power) {
        // Ignores taps while busy is set.
        if (busy) return
        playerPower = p
        tvResult.text = L10n.t("%s اخترت %s!", p.emoji, p.label)
        tvResult.setTextColor(Color.WHITE)

        gameBet {
            // Visually pick dragon power based on payout>0 or not.
            settleRound(multiplier = 2.0) { res ->
                val win = res.payout > 0
                // A positive payout means the player won, so the dragon shows the power the player
                // beats; otherwise it shows the one beating the player.
                val dragonPower = if (win) beatenBy(p) else counterOf(p)
                tvResult.text = L10n.t("🐉 اختار التنين %s %s!", dragonPower.emoji, dragonPower.label)
                tvResult.setTextColor(Color.parseColor("#F87171"))
                setCam(tvEnemy)
                tvEnemy.animate().rotationY(0f).setDuration(500).setInterpolator(AccelerateDecelerateInterpolator()).start()
                // The 600 ms delay lets the 500 ms turn finish before the result appears.
                tvResult.postDelayed({ showFight(dragonPower, win, res.payout) }, 600)
            }
        }
    }

    private fun showFight(dragon: Power, won: Boolean, payout: Long) {
        if (won) {
            playWin(); tvResult.text = L10n.t("🔥 فزت! +%s", formatNum(payout))
            tvResult.setTextColor(Color.parseColor("#10B981"))
            floatReward("+${formatNum(payout)}")
            pop3D(tvEnemy)
        } else {
            // A loss reports the stake in currentBet, since there is no payout.
            playLose(); tvResult.text = L10n.t("💀 فاز التنين! -%s", formatNum(currentBet))
            tvResult.setTextColor(Color.parseColor("#EF4444"))
            shakeView(tvEnemy)
        }
    }

    // power that beats the player's: two steps ahead in the cycle
    private fun counterOf(player: Power): Power {
        val idx = powers.indexOfFirst { it.emoji == player.emoji }
        // Example: Lightning at index 0 gives index 2, Wave; Wave at 2 gives (2+2)%3 = 1, Skull.
        return powers[(idx + 2) % powers.size]
    }
    // power the player's beats: next in cycle
    private fun beatenBy(player: Power): Power {
        val idx = powers.indexOfFirst { it.emoji == player.emoji }
        // Example: Skull at index 1 gives index 2, Wave, which Skull beats.
        return powers[(idx + 1) % powers.size]
    }
}
