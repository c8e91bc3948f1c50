/*
 * Runs a five-round penalty shootout where each tap on left, center or right stakes the current
 * bet through GameEconomyApi.round, and the returned won and payout values decide goal or save.
 * onCreate binds the views, loads the balance and calls startNewGame, which resets state and calls
 * nextRound to enable the shot buttons until shoot disables them. The callback from shoot animates
 * keeper and ball, then uses the shared main-thread handler to show the outcome after 800 ms and,
 * 1200 ms later, reset the sprites and call nextRound again. Once five rounds are done finishGame
 * picks the closing message, while endGame or a cash-out stops play until New Game is tapped.
 */
package com.valmerix.app

import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.animation.OvershootInterpolator
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.valmerix.app.rv.GameEconomyApi
import kotlin.random.Random

/**
 * Football penalty game.
 * 5 rounds, pick left/center/right. Keeper dives.
 */
class FootballGameActivity : AppCompatActivity() {

    companion object {
        /**
         * Runs once when the class is initialised, registering English text for the Arabic keys
         * that the L10n.t calls below pass.
         */
        init {
            // Arabic keys with their English translations
            L10n.register(
                mapOf(
                    "\ud83d\udcb0 \u0633\u062d\u0628\u062a %s \u0643\u0648\u064a\u0646\u0632!" to "\ud83d\udcb0 Cashed out %s coins!",
                    "\u26bd \u0627\u062e\u062a\u0631 \u0645\u0643\u0627\u0646 \u0627\u0644\u062a\u0633\u062f\u064a\u062f\u0629!" to "\u26bd Pick where to shoot!",
                    "\u0627\u0644\u062c\u0648\u0644\u0629 %s/%s" to "Round %s/%s",
                    "\u274c \u0643\u0648\u064a\u0646\u0632 \u063a\u064a\u0631 \u0643\u0627\u0641\u064a\u0629!" to "\u274c Not enough coins!",
                    "\u26bd \u0647\u062f\u0641! +%s" to "\u26bd GOAL! +%s",
                    "\ud83e\udde4 \u062a\u0635\u062f\u0649! -%s" to "\ud83e\udde4 SAVED! -%s",
                    "\ud83c\udfc6 \u0645\u0643\u0627\u0641\u0623\u0629 \u0627\u0644\u0647\u0627\u062a\u0631\u064a\u0643! +%s" to "\ud83c\udfc6 Hat-trick bonus! +%s",
                    "\u26bd %s/%s \u0623\u0647\u062f\u0627\u0641! \u062a\u0633\u062d\u0628 \u0627\u0644\u0622\u0646\u061f" to "\u26bd %s/%s goals! Cash out?",
                    "\u274c \u0644\u0627 \u0623\u0647\u062f\u0627\u0641! \u062d\u0638 \u0623\u0648\u0641\u0631 \u0627\u0644\u0645\u0631\u0629 \u0627\u0644\u062c\u0627\u064a\u0629." to "\u274c No goals! Better luck next time."
                )
            )
        }
    }

    private lateinit var tvCoins: TextView
    private lateinit var tvRound: TextView
    private lateinit var tvResult: TextView
    private lateinit var tvKeeper: TextView
    private lateinit var tvBall: TextView
    private lateinit var tvBetAmount: TextView
    private lateinit var btnShootLeft: Button
    private lateinit var btnShootCenter: Button
    private lateinit var btnShootRight: Button
    private lateinit var btnBetUp: ImageButton
    private lateinit var btnBetDown: ImageButton
    private lateinit var btnCashOut: Button
    private lateinit var btnNewGame: Button
    private lateinit var historyContainer: LinearLayout

    private var roomId = ""
    private var displayId = ""
    private var userId = ""
    private var userCoins = 0L

    private var round = 0
    private var totalWin = 0L
    private var shotCount = 0
    private var goalCount = 0
    /**
     * gameActive spans the whole game, while roundActive is true only between nextRound and the
     * next shot, so shoot ignores taps outside that window.
     */
    private var gameActive = false
    private var roundActive = false
    /**
     * Holds the delayed reveal and next-round steps posted by shoot; clearing it in startNewGame
     * and onDestroy drops any step still pending.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Allowed stakes; betIndex stays within 0..6 because the plus and minus listeners stop at
     * either end, and currentBet starts at 100.
     */
    private val betLevels = longArrayOf(100L, 200L, 500L, 1000L, 2000L, 5000L, 10000L)
    private var betIndex = 0
    private var currentBet = betLevels[betIndex]

    private val maxRounds = 5

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        roomId = intent.getStringExtra("roomId") ?: ""
        displayId = intent.getStringExtra("displayId") ?: ""
        userId = intent.getStringExtra("userId") ?: ""
        setContentView(R.layout.activity_football_game)
        GameUi.polish(this)
        GameSoundManager.attachIfPresent(this)
        tvCoins = findViewById(R.id.tvCoins)
        tvRound = findViewById(R.id.tvRound)
        tvResult = findViewById(R.id.tvResult)
        tvKeeper = findViewById(R.id.tvKeeper)
        tvBall = findViewById(R.id.tvBall)
        tvBetAmount = findViewById(R.id.tvBetAmount)
        btnShootLeft = findViewById(R.id.btnShootLeft)
        btnShootCenter = findViewById(R.id.btnShootCenter)
        btnShootRight = findViewById(R.id.btnShootRight)
        btnBetUp = findViewById(R.id.btnBetUp)
        btnBetDown = findViewById(R.id.btnBetDown)
        btnCashOut = findViewById(R.id.btnCashOut)
        btnNewGame = findViewById(R.id.btnNewGame)
        historyContainer = findViewById(R.id.historyContainer)
        loadCoins()
        setupControls()
        startNewGame()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops pending reveal and next-round callbacks so they do not run against the views of a
        // destroyed activity.
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * Fetches the balance asynchronously and posts the display update to the UI thread; with no
     * userId the balance keeps its current value.
     */
    private fun loadCoins() {
        if (userId.isNotEmpty()) {
            FishingCoinManager.getCoinsByUid(userId) { coins ->
                userCoins = coins; runOnUiThread { updateCoinDisplay() }
            }
        }
    }

    private fun updateCoinDisplay() { tvCoins.text = "💰 ${formatNumber(userCoins)}" }
    /**
     * Shortens large balances to one decimal: 1_500_000 gives "1.5M", 2_500 gives "2.5K", and 999
     * stays "999".
     */
    private fun formatNumber(n: Long): String = when {
        n >= 1_000_000L -> "%.1fM".format(n / 1_000_000.0); n >= 1_000L -> "%.1fK".format(n / 1_000.0); else -> n.toString()
    }

    private fun setupControls() {
        // The stake can change at any time, including mid-game, and each shot charges whatever
        // currentBet holds when it is taken.
        btnBetUp.setOnClickListener { if (betIndex < betLevels.size - 1) { betIndex++; currentBet = betLevels[betIndex]; tvBetAmount.text = "$currentBet" } }
        btnBetDown.setOnClickListener { if (betIndex > 0) { betIndex--; currentBet = betLevels[betIndex]; tvBetAmount.text = "$currentBet" } }
        btnShootLeft.setOnClickListener { shoot(0) }
        btnShootCenter.setOnClickListener { shoot(1) }
        btnShootRight.setOnClickListener { shoot(2) }
        btnCashOut.setOnClickListener {
            // Cash-out works mid-game or after the last round, because nextRound leaves round at 6
            // before finishGame clears gameActive, but only with winnings; endGame then disables
            // this button and the shot buttons.
            if (totalWin > 0 && (gameActive || round > maxRounds)) { tvResult.text = L10n.t("\ud83d\udcb0 \u0633\u062d\u0628\u062a %s \u0643\u0648\u064a\u0646\u0632!", formatNumber(totalWin)); tvResult.setTextColor(Color.parseColor("#10B981")); endGame() }
        }
        btnNewGame.setOnClickListener { startNewGame() }
    }

    private fun startNewGame() {
        round = 0; totalWin = 0L; gameActive = true; roundActive = false; shotCount = 0; goalCount = 0
        // Clearing the handler first stops a pending nextRound from the previous game from
        // advancing this one.
        handler.removeCallbacksAndMessages(null)
        historyContainer.removeAllViews()
        tvKeeper.animate().cancel(); tvBall.animate().cancel()
        tvKeeper.translationX = 0f; tvBall.translationX = 0f; tvBall.translationY = 0f
        tvKeeper.text = "🧤"; tvBall.text = "⚽"
        btnCashOut.isEnabled = false
        tvResult.text = L10n.t("\u26bd \u0627\u062e\u062a\u0631 \u0645\u0643\u0627\u0646 \u0627\u0644\u062a\u0633\u062f\u064a\u062f\u0629!"); tvResult.setTextColor(Color.WHITE)
        // nextRound moves round from 0 to 1 and enables the shot buttons.
        loadCoins(); nextRound()
    }

    private fun nextRound() {
        round++
        if (round > maxRounds) { finishGame(); return }
        tvRound.text = L10n.t("\u0627\u0644\u062c\u0648\u0644\u0629 %s/%s", round, maxRounds)
        roundActive = true
        btnShootLeft.isEnabled = true
        btnShootCenter.isEnabled = true
        btnShootRight.isEnabled = true
    }

    private fun shoot(direction: Int) {
        if (!roundActive || !gameActive) return
        // Clearing roundActive and disabling the buttons before the async call means a second tap
        // cannot stake twice in the same round.
        roundActive = false
        btnShootLeft.isEnabled = false; btnShootCenter.isEnabled = false; btnShootRight.isEnabled = false
        shotCount++
        if (userCoins < currentBet) { tvResult.text = L10n.t("\u274c \u0643\u0648\u064a\u0646\u0632 \u063a\u064a\u0631 \u0643\u0627\u0641\u064a\u0629!"); tvResult.setTextColor(Color.parseColor("#EF4444")); endGame(); return }
        // Center pays 3x and the sides 2x; whether the shot wins is decided by
        // GameEconomyApi.round, not here.
        val mult = if (direction == 1) 3.0 else 2.0
        // Exactly one identity is sent: the user id when present, otherwise the display id.
        GameEconomyApi.round(
            if (userId.isNotEmpty()) userId else null, if (userId.isEmpty()) displayId else null, "football",
            currentBet, mult
        ) { result ->
            runOnUiThread {
                // An uncommitted round is shown as insufficient coins and ends the game.
                if (!result.committed) { tvResult.text = L10n.t("\u274c \u0643\u0648\u064a\u0646\u0632 \u063a\u064a\u0631 \u0643\u0627\u0641\u064a\u0629!"); tvResult.setTextColor(Color.parseColor("#EF4444")); endGame(); return@runOnUiThread }
                // Prefers the balance returned by the call; otherwise derives it, e.g. 1000 minus
                // a 100 bet plus a 300 payout gives 1200.
                userCoins = result.coinsAfter ?: (userCoins - result.bet + result.payout)
                updateCoinDisplay()

                val goal = result.won && result.payout > 0
                // Animate keeper: on a goal it dives away from the shot
                var keeperDir = direction
                if (goal) {
                    // On a goal the keeper takes one of the other two spots: Random.nextInt(2)
                    // adds 1 or 2 to direction modulo 3, so a right shot (2) sends him left (0) or
                    // center (1). On a save he dives to the ball's side.
                    keeperDir = (Random.nextInt(2) + direction + 1) % 3
                    if (keeperDir == direction) keeperDir = (direction + 1) % 3
                }
                animateKeeper(keeperDir)
                // Animate ball
                animateBall(direction)

                // The 800 ms delay lets the 600 ms animations finish before the result is shown;
                // totalWin adds the gross payout, not payout minus bet.
                handler.postDelayed({
                    if (goal) {
                        totalWin += result.payout; goalCount++
                        GameSoundManager.win()
                        tvResult.text = L10n.t("\u26bd \u0647\u062f\u0641! +%s", formatNumber(result.payout)); tvResult.setTextColor(Color.parseColor("#10B981"))
                        addHistory(true)
                    } else {
                        GameSoundManager.lose()
                        tvResult.text = L10n.t("\ud83e\udde4 \u062a\u0635\u062f\u0649! -%s", formatNumber(result.bet)); tvResult.setTextColor(Color.parseColor("#EF4444"))
                        addHistory(false)
                    }
                    btnCashOut.isEnabled = totalWin > 0
                    updateCoinDisplay()
                    // After another 1200 ms the sprites return to their start and, unless the game
                    // was ended in the meantime, the next round opens.
                    handler.postDelayed({ tvKeeper.text = "🧤"; tvBall.text = "⚽"; tvKeeper.translationX = 0f; tvBall.translationX = 0f; tvBall.translationY = 0f; if (gameActive) nextRound() }, 1200)
                }, 800)
            }
        }
    }

    private fun animateKeeper(dive: Int) {
        // Offsets are in pixels: -200 for left, 0 for center and +200 for any other value.
        val dx = when (dive) { 0 -> -200f; 1 -> 0f; else -> 200f }
        tvKeeper.animate().translationX(dx).setDuration(600).setInterpolator(OvershootInterpolator()).start()
    }

    private fun animateBall(direction: Int) {
        val dx = when (direction) { 0 -> -200f; 1 -> 0f; else -> 200f }
        // Center shots rise higher (-120 px) than side shots (-60 px).
        val dy = if (direction == 1) -120f else -60f
        tvBall.animate().translationX(dx).translationY(dy).setDuration(600).setInterpolator(OvershootInterpolator()).start()
    }

    private fun addHistory(goal: Boolean) {
        val tv = TextView(this)
        tv.text = if (goal) "⚽" else "❌"; tv.textSize = 20f; tv.gravity = Gravity.CENTER
        // Each history marker is a 40 dp square, while the margins of 4 are raw pixels.
        val w = (40 * resources.displayMetrics.density).toInt()
        tv.layoutParams = LinearLayout.LayoutParams(w, w).apply { marginStart = 4; marginEnd = 4 }
        historyContainer.addView(tv)
    }

    private fun finishGame() {
        // Reached only from nextRound after round five; any goal leaves cash-out enabled, and
        // three or more goals also play the collect sound.
        gameActive = false
        if (goalCount >= 3) {
            GameSoundManager.collect()
            tvResult.text = L10n.t("\ud83c\udfc6 \u0647\u0627\u062a\u0631\u064a\u0643! \u0627\u0644\u0623\u0631\u0628\u0627\u062d \u0635\u064f\u0631\u0641\u062a \u0645\u0639 \u0627\u0644\u0623\u0647\u062f\u0627\u0641.")
            tvResult.setTextColor(Color.parseColor("#FFD700"))
            btnCashOut.isEnabled = true
        } else if (goalCount >= 1) {
            tvResult.text = L10n.t("\u26bd %s/%s \u0623\u0647\u062f\u0627\u0641! \u062a\u0633\u062d\u0628 \u0627\u0644\u0622\u0646\u061f", goalCount, maxRounds)
            tvResult.setTextColor(Color.parseColor("#FFD700"))
            btnCashOut.isEnabled = true
        } else {
            GameSoundManager.lose()
            tvResult.text = L10n.t("\u274c \u0644\u0627 \u0623\u0647\u062f\u0627\u0641! \u062d\u0638 \u0623\u0648\u0641\u0631 \u0627\u0644\u0645\u0631\u0629 \u0627\u0644\u062c\u0627\u064a\u0629.")
            tvResult.setTextColor(Color.parseColor("#EF4444"))
            btnCashOut.isEnabled = false
        }
    }

    /**
     * Locks all play without resetting round or totalWin; only startNewGame reopens the game.
     */
    private fun endGame() { gameActive = false; roundActive = false; btnShootLeft.isEnabled = false; btnShootCenter.isEnabled = false; btnShootRight.isEnabled = false; btnCashOut.isEnabled = false }
}
