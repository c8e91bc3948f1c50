/*
 * Runs a five-reel slot game: each spin builds a 5×5 board locally, scores it, and sends the bet
 * and a derived multiplier to GameEconomyApi, which decides the real payout and balance. The
 * server's answer drives what is shown. A paid round keeps the generated board, an unpaid one
 * swaps in a freshly built losing board, and a paid round with a full eye line hands off to
 * PyramidBonusActivity. Reel animation and result timers run as Runnables on one main-looper
 * handler. The spinning flag is cleared only after the result display or the bonus hand-off
 * finishes, and it blocks new spins and bet changes in between.
 */
package com.valmerix.app

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.animation.OvershootInterpolator
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import android.content.Intent
import kotlin.random.Random

class PyramidSlotsActivity : AppCompatActivity() {

    /**
     * Cached balance, loaded from FishingCoinManager and then replaced after each committed round
     * by the server's coinsAfter or a local bet-and-payout estimate.
     */
    private var userCoins = 0L
    /**
     * Only forwarded to the bonus screen; no game logic here reads it.
     */
    private var roomId = ""
    private var displayId = ""
    private var userId = ""

    private lateinit var tvCoins: TextView
    private lateinit var tvBetAmount: TextView
    private lateinit var tvBet: TextView
    private lateinit var tvResult: TextView
    private lateinit var btnSpin: Button
    private lateinit var btnBetUp: ImageButton
    private lateinit var btnBetDown: ImageButton

    // 5 reels (columns), each with 5 visible rows
    private val reelViews = mutableListOf<List<TextView>>()
    /**
     * Reel ticks, result timers and the bonus hand-off are all posted here, so they run in order
     * on the UI thread and can be cancelled together in onDestroy.
     */
    val handler = Handler(Looper.getMainLooper())

    // Bet levels
    private val betLevels = longArrayOf(100, 200, 500, 1000, 2000, 5000, 10000)
    /**
     * betIndex and currentBet must change together; the bet buttons keep betIndex within 0..6.
     */
    private var betIndex = 0
    private var currentBet = betLevels[betIndex]
    /**
     * Set before the network call and cleared only when a round is fully shown, so taps in between
     * cannot start a second round or change the bet.
     */
    private var spinning = false

    // Symbols and their display emoji
    val symbols = arrayOf("scarab", "pharaoh", "ankh", "eye", "cat", "gold", "diamond", "coin")
    /**
     * Every entry of symbols has a key here, so reel text lookups always find an emoji.
     */
    val symbolEmoji = mapOf(
        "scarab" to "🪲", "pharaoh" to "👑", "ankh" to "☥", "eye" to "👁",
        "cat" to "🐱", "gold" to "💰", "diamond" to "💎", "coin" to "🪙"
    )

    /**
     * winningRows holds slot indices, meaning the same position across all five reels, where one
     * symbol appears three or more times. This includes eye lines that pay nothing.
     */
    data class BoardEval(
        val totalWin: Long,
        val hasEyeLine: Boolean,
        val winningRows: List<Int>
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // An empty userId later routes coin lookups and the round call through displayId instead.
        roomId = intent.getStringExtra("roomId") ?: ""
        displayId = intent.getStringExtra("displayId") ?: ""
        userId = intent.getStringExtra("userId") ?: ""
        setContentView(R.layout.activity_pyramid_slots)
        GameUi.polish(this)
        GameSoundManager.attachIfPresent(this)

        tvCoins = findViewById(R.id.tvCoins)
        tvBetAmount = findViewById(R.id.tvBetAmount)
        tvBet = findViewById(R.id.tvBet)
        tvResult = findViewById(R.id.tvResult)
        btnSpin = findViewById(R.id.btnSpin)
        btnBetUp = findViewById(R.id.btnBetUp)
        btnBetDown = findViewById(R.id.btnBetDown)

        // Setup reel views (5 columns × 5 rows)
        val ids = arrayOf(
            intArrayOf(R.id.r1s0, R.id.r1s1, R.id.r1s2, R.id.r1s3, R.id.r1s4),
            intArrayOf(R.id.r2s0, R.id.r2s1, R.id.r2s2, R.id.r2s3, R.id.r2s4),
            intArrayOf(R.id.r3s0, R.id.r3s1, R.id.r3s2, R.id.r3s3, R.id.r3s4),
            intArrayOf(R.id.r4s0, R.id.r4s1, R.id.r4s2, R.id.r4s3, R.id.r4s4),
            intArrayOf(R.id.r5s0, R.id.r5s1, R.id.r5s2, R.id.r5s3, R.id.r5s4)
        )
        // Each ids entry is one reel's five slots, so reelViews is indexed [reel][slot], the same
        // order in which spinReels feeds results.
        for (row in ids) {
            reelViews.add(row.map { findViewById<TextView>(it) })
        }

        loadCoins()
        setupControls()
    }

    private fun loadCoins() {
        if (userId.isNotEmpty()) {
            // The uid lookup is used whenever userId is set; the callback stores the balance and
            // posts the label update to the UI thread.
            com.valmerix.app.FishingCoinManager.getCoinsByUid(userId) { coins ->
                userCoins = coins
                runOnUiThread { updateCoinDisplay() }
            }
        } else {
            com.valmerix.app.FishingCoinManager.getCoins(displayId) { coins ->
                userCoins = coins
                runOnUiThread { updateCoinDisplay() }
            }
        }
    }

    private fun updateCoinDisplay() {
        tvCoins.text = "$userCoins"
    }

    private fun setupControls() {
        btnSpin.setOnClickListener { spin() }
        btnBetUp.setOnClickListener {
            // Steps only within the bet table and never while a spin is running, so the bet sent
            // to the server cannot change mid-round.
            if (betIndex < betLevels.size - 1 && !spinning) {
                betIndex++
                currentBet = betLevels[betIndex]
                tvBetAmount.text = "$currentBet"
                tvBet.text = L10n.t("الرهان: %s", currentBet)
            }
        }
        btnBetDown.setOnClickListener {
            if (betIndex > 0 && !spinning) {
                betIndex--
                currentBet = betLevels[betIndex]
                tvBetAmount.text = "$currentBet"
                tvBet.text = L10n.t("الرهان: %s", currentBet)
            }
        }
    }

    private fun spin() {
        if (spinning) return
        // This check uses only the cached balance; the server can still refuse the round, which is
        // handled in animateReels.
        if (userCoins < currentBet) {
            showEffect(L10n.t("رصيد غير كافٍ!"))
            return
        }

        spinning = true
        btnSpin.isEnabled = false
        animateReels()
    }

    private fun animateReels() {
        // Generate the full 5×5 board first so bonus + multiplier can match visuals.
        val results = generateCandidate()
        val eval = evaluateBoard(results)
        // An eye line always claims 8×; otherwise the multiplier is the board's win over the bet,
        // clamped to 1..20. With bet 100 and one line of four pharaohs, totalWin is 100*5*4/3 =
        // 666, giving 6.66. A dead board gives 0, which is clamped to 1.0 but flagged by isLoss.
        val mult = if (eval.hasEyeLine) 8.0 else (eval.totalWin.toDouble() / currentBet).coerceIn(1.0, 20.0)
        val isLoss = !eval.hasEyeLine && eval.totalWin <= 0L
        // Exactly one of uid or displayId is sent, mirroring loadCoins.
        com.valmerix.app.rv.GameEconomyApi.round(
            if (userId.isNotEmpty()) userId else null,
            if (userId.isEmpty()) displayId else null,
            "pyramid_slots",
            currentBet,
            mult,
            isLoss
        ) { r ->
            runOnUiThread {
                // An uncommitted round changes no balance, so the spin is unlocked at once without
                // animating.
                if (!r.committed) {
                    spinning = false
                    btnSpin.isEnabled = true
                    showEffect(L10n.t("لا رصيد!"))
                    return@runOnUiThread
                }
                // Falls back to deducting the bet and adding the payout when the server omits the
                // new balance.
                userCoins = r.coinsAfter ?: (userCoins - r.bet + r.payout)
                updateCoinDisplay()
                // A zero payout always shows a non-winning board, even if the generated one would
                // have scored, so the visuals follow the server.
                val finalResults = if (r.payout > 0) results else losingBoard()
                spinReels(finalResults) {
                    // The bonus runs only when the board had an eye line and the server actually
                    // paid.
                    showServerResult(finalResults, r, eval.hasEyeLine && r.payout > 0)
                }
            }
        }
    }

    private fun randomBoard(): Array<List<String>> = Array(5) { _ ->
        List(5) { symbols.random() }
    }

    /**
     * About 3% of calls force a bonus board. Otherwise about 45% search up to 200 random boards
     * for one that scores, and the rest, or a failed search, fall back to losingBoard.
     */
    private fun generateCandidate(): Array<List<String>> {
        val bonusChance = 0.03f
        val slotWinChance = 0.45f
        if (Random.nextFloat() < bonusChance) {
            val results = Array(5) { MutableList(5) { symbols.random() } }
            val col = Random.nextInt(5)
            // Setting slot col on every reel builds exactly the line that evaluateBoard checks for
            // hasEyeLine.
            for (row in 0 until 5) results[row][col] = "eye"
            return Array(5) { results[it].toList() }
        }
        if (Random.nextFloat() < slotWinChance) {
            repeat(200) {
                val candidate = randomBoard()
                if (evaluateBoard(candidate).totalWin > 0L) return candidate
            }
        }
        return losingBoard()
    }

    private fun losingBoard(): Array<List<String>> {
        // Retries up to 200 random boards; if none comes out dead, the fallback is an unchecked
        // random board.
        repeat(200) {
            val b = randomBoard()
            val eval = evaluateBoard(b)
            if (eval.totalWin == 0L && !eval.hasEyeLine) return b
        }
        return randomBoard()
    }

    private fun evaluateBoard(results: Array<List<String>>): BoardEval {
        var totalWin = 0L
        val winningRows = mutableListOf<Int>()
        var hasEyeLine = false

        // Each pass reads slot col from all five reels, so a line runs across the reels rather
        // than down one.
        for (col in 0 until 5) {
            val column = (0 until 5).map { row -> results[row][col] }
            if (column.all { it == "eye" }) hasEyeLine = true

            val counts = column.groupingBy { it }.eachCount()
            // With five cells only one symbol can reach three, so the tie order of maxByOrNull
            // never affects a payout.
            val bestSymbol = counts.maxByOrNull { it.value }?.key ?: ""
            val count = counts[bestSymbol] ?: 0
            if (count >= 3) {
                // Eye maps to 0, so an eye line is recorded in winningRows yet adds nothing to
                // totalWin.
                val payoutPerSymbol = payouts[bestSymbol] ?: 1
                // Integer math multiplies before dividing: with bet 200, three diamonds give
                // 200*10*3/3 = 2000, and five give 200*10*5/3 = 3333.
                totalWin += currentBet * payoutPerSymbol * count / 3
                winningRows.add(col)
            }
        }
        return BoardEval(totalWin, hasEyeLine, winningRows)
    }

    private fun spinReels(results: Array<List<String>>, onDone: () -> Unit) {
        var stopped = 0
        for (i in 0 until 5) {
            // Later reels get longer durations (600, 800, up to 1400 ms), so they stop from left
            // to right.
            val delay = 600L + i * 200L
            spinSingleReel(i, results[i], delay) {
                // All callbacks run on the main looper, so a plain counter is enough to fire
                // onDone once, after the fifth reel stops.
                stopped++
                if (stopped == 5) onDone()
            }
        }
    }

    /**
     * Plays the outcome after the reels stop. A paid eye line goes straight to the bonus and
     * leaves the spin locked. Otherwise it highlights the lines, plays the sound and banner, and
     * unlocks two seconds later.
     */
    internal fun showServerResult(results: Array<List<String>>, r: com.valmerix.app.rv.GameEconomyApi.Round, hasEyeLine: Boolean) {
        if (hasEyeLine) {
            GameSoundManager.collect()
            triggerBonus(r)
            return
        }
        // The board is re-scored only to know which lines to highlight; the amount shown comes
        // from r.payout.
        val eval = evaluateBoard(results)
        highlightWinningRows(eval.winningRows)
        if (r.payout > 0) {
            GameSoundManager.win()
            showEffect(L10n.t("🎉 فوز +%s", r.payout))
        } else {
            GameSoundManager.lose()
            showEffect(L10n.t("😢 حاول مرة أخرى!"))
        }
        handler.postDelayed({
            clearHighlights()
            spinning = false
            btnSpin.isEnabled = true
        }, 2000)
    }


    // True if any line is all eyes or holds three of a kind
    private fun boardHasWin(results: Array<List<String>>): Boolean {
        for (col in 0 until 5) {
            val column = (0 until 5).map { results[it][col] }
            if (column.all { it == "eye" }) return true
            val counts = column.groupingBy { it }.eachCount()
            if (counts.values.any { it >= 3 }) return true
        }
        return false
    }

    // Payout multipliers
    private val payouts = mapOf(
        "scarab" to 3, "pharaoh" to 5, "ankh" to 2, "eye" to 0,
        "cat" to 2, "gold" to 4, "diamond" to 10, "coin" to 1
    )

    private fun spinSingleReel(
        reelIndex: Int,
        finalResult: List<String>,
        duration: Long,
        onDone: () -> Unit
    ) {
        val views = reelViews[reelIndex]
        val interval = 50L
        // The 50 ms interval only sets the tick count; the actual pace comes from the 35/70 ms
        // delays below. For a 600 ms reel, 12 ticks run as 8×35 + 4×70 = 560 ms.
        val spins = (duration / interval).toInt()

        val runnable = object : Runnable {
            var count = 0
            override fun run() {
                if (count >= spins) {
                    // Show final result
                    for (row in 0 until 5) {
                        // The last tick writes the decided symbols, so whatever was shown during
                        // the spin is overwritten.
                        views[row].text = symbolEmoji[finalResult[row]]
                    }
                    onDone()
                    return
                }

                // Random symbols during spin
                for (row in 0 until 5) {
                    views[row].text = symbolEmoji[symbols.random()]
                }
                count++

                // Slow down near end
                val nextDelay = if (count > spins * 0.7) 70L else 35L
                handler.postDelayed(this, nextDelay)
            }
        }

        handler.post(runnable)
    }

    private fun highlightWinningRows(rows: List<Int>) {
        for (row in rows) {
            for (col in 0 until 5) {
                // Index order is [reel][slot], so this lights slot row on every reel, matching how
                // evaluateBoard reported it.
                val tv = reelViews[col][row]
                tv.animate().scaleX(1.3f).scaleY(1.3f).setDuration(200).start()
                val bg = GradientDrawable().apply {
                    shape = GradientDrawable.RECTANGLE
                    setColor(Color.parseColor("#33FFD700"))
                    setStroke(3, Color.parseColor("#FFD700"))
                    cornerRadius = 8f
                }
                tv.background = bg
                tv.setTextColor(Color.parseColor("#FFD700"))
            }
        }
    }

    private fun clearHighlights() {
        for (col in 0 until 5) {
            for (row in 0 until 5) {
                val tv = reelViews[col][row]
                tv.animate().scaleX(1f).scaleY(1f).setDuration(200).start()
                // Resets every cell to its base look, which undoes highlightWinningRows; the
                // center slot gets its own background.
                if (row == 2) { // center row
                    tv.setBackgroundColor(Color.parseColor("#2A2A5A"))
                } else {
                    tv.setBackgroundColor(Color.TRANSPARENT)
                }
                tv.setTextColor(Color.WHITE)
            }
        }
    }

    /**
     * After a one-second pause for the banner, opens the bonus screen with the bet and round
     * result. The fixed multiplier extra matches the 8.0 sent to the server.
     */
    private fun triggerBonus(r: com.valmerix.app.rv.GameEconomyApi.Round) {
        showEffect(L10n.t("👁 مكافأة!"))
        handler.postDelayed({
            val intent = Intent(this, PyramidBonusActivity::class.java)
            intent.putExtra("roomId", roomId)
            intent.putExtra("displayId", displayId)
            intent.putExtra("userId", userId)
            intent.putExtra("bet", currentBet)
            intent.putExtra("payout", r.payout)
            intent.putExtra("won", r.won)
            intent.putExtra("multiplier", 8)
            startActivity(intent)
            overridePendingTransition(
                android.R.anim.slide_in_left,
                android.R.anim.slide_out_right
            )
            // The slot screen unlocks two seconds after launching the bonus and rereads the
            // balance from FishingCoinManager rather than keeping the cached value.
            handler.postDelayed({
                spinning = false
                btnSpin.isEnabled = true
                refreshCoins()
            }, 2000)
        }, 1000)
    }

    private fun refreshCoins() {
        if (userId.isNotEmpty()) {
            com.valmerix.app.FishingCoinManager.getCoinsByUid(userId) { coins ->
                userCoins = coins
                runOnUiThread { updateCoinDisplay() }
            }
        } else {
            com.valmerix.app.FishingCoinManager.getCoins(displayId) { coins ->
                userCoins = coins
                runOnUiThread { updateCoinDisplay() }
            }
        }
    }

    /**
     * Pops the banner in over 200 ms with an overshoot, holds it for 1.5 s, then fades it out over
     * 300 ms and removes it from layout.
     */
    private fun showEffect(text: String) {
        tvResult.text = text
        tvResult.visibility = View.VISIBLE
        tvResult.alpha = 0f
        tvResult.scaleX = 0.5f
        tvResult.scaleY = 0.5f
        tvResult.animate()
            .alpha(1f).scaleX(1f).scaleY(1f)
            .setDuration(200)
            .setInterpolator(OvershootInterpolator())
            .withEndAction {
                handler.postDelayed({
                    tvResult.animate().alpha(0f).setDuration(300).withEndAction {
                        tvResult.visibility = View.GONE
                    }.start()
                }, 1500)
            }
            .start()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops every pending reel tick and timer so that none of them touches views after the
        // activity is gone.
        handler.removeCallbacksAndMessages(null)
    }

    companion object {
        /**
         * Registers the text pairs with L10n when the class loads, before any L10n.t call in this
         * activity.
         */
        init {
            L10n.register(mapOf(
                "رصيد غير كافٍ!" to "Not enough coins!",
                "لا رصيد!" to "No Coins!",
                "🎉 فوز +%s" to "🎉 WIN +%s",
                "😢 حاول مرة أخرى!" to "😢 Try again!",
                "👁 مكافأة!" to "👁 BONUS!",
"الرهان: %s" to "Bet: %s"))
        }
    }
}
