/*
 * Runs a higher-or-lower card game on top of BaseBetGameActivity: setupGame binds the views and
 * deals a first rank, and each Higher or Lower tap goes through predict, which places the bet once
 * through gameBet before runPrediction reveals the next card. The first four guesses are drawn
 * locally, and a wrong one settles the round at 1.0, while the fifth settles at 4.0 and the
 * revealed card is then picked to agree with the payout. After two correct guesses, collect can
 * settle at step + 1. The step, currentCard, betPlaced and gameEnded fields are shared by all
 * these paths, and restartGame resets them after each result.
 */
package com.valmerix.app

import android.graphics.Color
import android.view.View
import android.widget.Button
import android.widget.TextView
import kotlin.random.Random

/**
 * 🎯 Challenge
 * أعلى أو أقل — 5 خطوات، الأخيرة بمضاعف ×4
 */
class ChallengeActivity : BaseBetGameActivity() {

    private lateinit var tvCurrentCard: TextView
    private lateinit var tvCardBack: TextView
    private lateinit var tvProgress: TextView
    private lateinit var btnHigher: Button
    private lateinit var btnLower: Button
    private lateinit var btnCollect: Button

    /**
     * Rank from 2 to 14, where 11 to 14 show as J, Q, K and A; Random.nextInt(2, 15) never returns
     * 15.
     */
    private var currentCard = 0
    /**
     * Number of correct guesses this round; once it reaches maxSteps - 1, the next guess is the
     * settled final one, so four correct guesses lead to the 4.0 round.
     */
    private var step = 0
    private val maxSteps = 5
    /**
     * Set in the gameBet callback so the bet is placed only on the first guess of a round.
     */
    private var betPlaced = false
    /**
     * Checked by predict and collect so that taps after a round has ended do nothing.
     */
    private var gameEnded = false

    override fun gameTitle() = L10n.t("أعلى / أقل")
    override fun gameEmoji() = "🎯"
    override fun gameKey() = "challenge"
    override fun layoutId() = R.layout.activity_hilo_game

    override fun setupGame() {
        tvCurrentCard = findViewById(R.id.tvCurrentCard)
        tvCardBack = findViewById(R.id.tvCardBack)
        tvProgress = findViewById(R.id.tvProgress)
        btnHigher = findViewById(R.id.btnHigher)
        btnLower = findViewById(R.id.btnLower)
        btnCollect = findViewById(R.id.btnCollect)

        setCam(tvCurrentCard)
        setCam(tvCardBack)

        currentCard = Random.nextInt(2, 15)
        tvCurrentCard.text = cardFace(currentCard)
        tvProgress.text = L10n.t("خطوة %s/%s", 1, maxSteps)
        btnCollect.isEnabled = false

        btnHigher.setOnClickListener { predict(true) }
        btnLower.setOnClickListener { predict(false) }
        btnCollect.setOnClickListener { collect() }
    }

    /**
     * Builds the label for a rank and, as a side effect, colours tvCurrentCard white for 2 to 10
     * and red for J, Q, K and A, even when the label is only used in tvResult.
     */
    private fun cardFace(v: Int): String {
        val name = when (v) { 11 -> "J"; 12 -> "Q"; 13 -> "K"; 14 -> "A"; else -> "$v" }
        tvCurrentCard.setTextColor(if (v in 2..10) Color.WHITE else Color.parseColor("#F87171"))
        return "$name♠"
    }

    private fun predict(higher: Boolean) {
        if (gameEnded || busy) return
        if (!betPlaced) {
            // The prediction runs inside the gameBet callback, so it happens only after the bet
            // has been placed.
            gameBet { betPlaced = true; runPrediction(higher) }
        } else runPrediction(higher)
    }

    private fun runPrediction(higher: Boolean) {
        busy = true
        val old = currentCard
        // With step = 4 this is 5 >= 5, so the fifth guess is settled through settleRound instead
        // of being drawn here.
        val isLastStep = step + 1 >= maxSteps
        if (isLastStep) {
            // The final card is chosen to match the server's settled outcome
            settleRound(4.0) { r ->
                val win = r.payout > 0
                // The payout decides the card: above zero picks a card that satisfies the guess,
                // otherwise one that fails it.
                val revealed = if (win) winningCard(old, higher) else losingCard(old, higher)
                revealCard(revealed)
                if (win) {
                    step += 1
                    tvProgress.text = L10n.t("خطوة %s/%s", step, maxSteps)
                    gameEnded = true
                    btnHigher.isEnabled = false
                    btnLower.isEnabled = false
                    btnCollect.isEnabled = false
                    playWin()
                    tvResult.text = L10n.t("🏆 فوز! +%s", formatNum(r.payout))
                    tvResult.setTextColor(Color.parseColor("#10B981"))
                    floatReward("+" + formatNum(r.payout))
                    tvResult.postDelayed({ restartGame() }, 2000)
                } else {
                    gameEnded = true
                    btnHigher.isEnabled = false
                    btnLower.isEnabled = false
                    btnCollect.isEnabled = false
                    playLose()
                    tvResult.text = L10n.t("❌ غلط! كانت %s -%s", cardFace(revealed), formatNum(currentBet))
                    tvResult.setTextColor(Color.parseColor("#EF4444"))
                    tvResult.postDelayed({ restartGame() }, 1600)
                }
            }
        } else {
            val next = Random.nextInt(2, 15)
            // Equal ranks fail both guesses, e.g. old 7 and next 7.
            val won = if (higher) next > old else next < old
            revealCard(next)
            if (won) {
                step += 1
                // Shows the number of the step about to be played, so after the first correct
                // guess it reads 2/5.
                tvProgress.text = L10n.t("خطوة %s/%s", step + 1, maxSteps)
                pop3D(tvCurrentCard)
                tvResult.text = L10n.t("✅ صح! الآن %s", cardFace(next))
                // Collecting opens only after two correct guesses.
                if (step >= 2) btnCollect.isEnabled = true
                busy = false
            } else {
                settleRound(1.0, true) {
                    gameEnded = true
                    btnHigher.isEnabled = false
                    btnLower.isEnabled = false
                    btnCollect.isEnabled = false
                    playLose()
                    tvResult.text = L10n.t("❌ غلط! كانت %s -%s", cardFace(next), formatNum(currentBet))
                    tvResult.setTextColor(Color.parseColor("#EF4444"))
                    tvResult.postDelayed({ restartGame() }, 1600)
                }
            }
        }
    }

    private fun revealCard(next: Int) {
        tvCardBack.visibility = View.VISIBLE
        // currentCard and the face change only inside the flip3D callback, so the old card stays
        // shown until the flip reaches that point.
        flip3D(tvCurrentCard) {
            currentCard = next
            tvCurrentCard.text = cardFace(next)
            tvCardBack.visibility = View.GONE
        }
    }

    private fun winningCard(old: Int, higher: Boolean): Int {
        // E.g. old 9 with higher gives 10..14; when the range is empty, as with old 14 and higher,
        // old itself is returned.
        val range = if (higher) (old + 1..14) else (2..old - 1)
        return if (range.first <= range.last) Random.nextInt(range.first, range.last + 1) else old
    }

    private fun losingCard(old: Int, higher: Boolean): Int {
        // Failing ranges include old because ties lose; lower with old 14 gives an empty 15..14
        // range and returns old.
        val range = if (higher) (2..old) else (old + 1..14)
        return if (range.first <= range.last) Random.nextInt(range.first, range.last + 1) else old
    }

    private fun collect() {
        if (gameEnded || busy) return
        // The round is ended before settling, so further taps are ignored while the settlement is
        // pending.
        gameEnded = true
        btnHigher.isEnabled = false
        btnLower.isEnabled = false
        btnCollect.isEnabled = false
        // The multiplier is one more than the correct guesses, so collecting at step 2 settles at
        // 3.0.
        settleRound((step + 1).toDouble()) { r ->
            if (r.payout > 0) {
                playWin()
                tvResult.text = L10n.t("💰 جمعت +%s", formatNum(r.payout))
                tvResult.setTextColor(Color.parseColor("#FFD700"))
                floatReward("+" + formatNum(r.payout))
            } else {
                playLose()
                tvResult.text = L10n.t("❌ غلط! كانت %s -%s", cardFace(currentCard), formatNum(currentBet))
                tvResult.setTextColor(Color.parseColor("#EF4444"))
            }
            tvResult.postDelayed({ restartGame() }, 2000)
        }
    }

    private fun restartGame() {
        gameEnded = false; betPlaced = false; step = 0
        currentCard = Random.nextInt(2, 15)
        tvCurrentCard.text = cardFace(currentCard)
        tvProgress.text = L10n.t("خطوة %s/%s", 1, maxSteps)
        btnHigher.isEnabled = true; btnLower.isEnabled = true; btnCollect.isEnabled = false
        tvResult.text = L10n.t("أعلى أو أقل؟"); tvResult.setTextColor(Color.WHITE)
    }

    /**
     * Registers English texts for the Arabic keys passed to L10n.t, once, when the class is
     * initialised.
     */
    companion object { init { L10n.register(mapOf("أعلى / أقل" to "Higher / Lower", "خطوة %s/%s" to "Step %s/%s", "✅ صح! الآن %s" to "✅ Correct! Now %s", "🏆 فوز! +%s" to "🏆 Victory! +%s", "❌ غلط! كانت %s -%s" to "❌ Wrong! It was %s -%s", "💰 جمعت +%s" to "💰 Collected +%s", "أعلى أو أقل؟" to "Higher or Lower?"))
    } }
}
