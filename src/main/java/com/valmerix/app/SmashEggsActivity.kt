package com.valmerix.app

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.OvershootInterpolator
import android.widget.Button
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.valmerix.app.rv.GameEconomyApi

/**
 * Smash Eggs.
 *
 * A 3×3 grid of eggs on a server-authoritative round: smashEggsStart
 * opens the round, each tapped egg is judged by smashEggsReveal and
 * smashEggsCashout settles the payout. The client never decides where
 * the bomb is.
 */
class SmashEggsActivity : AppCompatActivity() {

    private var roomId = ""
    private var displayId = ""
    private var userId = ""
    private var userCoins = 0L
    private val handler = Handler(Looper.getMainLooper())

    // Server round state.
    private var roundActive = false
    private var gameActive = false

    // Round lifecycle flags: starting = smashEggsStart in flight (blocks
    // rapid re-open); settled = the round has been settled (cashout /
    // bomb / dead round) and must not be settled twice.
    private var starting = false
    private var settled = false
    private var roundId: String? = null
    private var safeCount = 0
    private var cashoutValue = 0L
    private var bombIndex = -1
    private val revealed = mutableSetOf<Int>()

    private val eggButtons = mutableListOf<Button>()

    companion object {
        // L10n.t() Arabic source strings mapped to their English texts.
        init {
            // Runs when the class is first initialised, before any L10n.t call in an instance.
            L10n.register(mapOf(
                "لا رصيد!" to "No Coins!",
                "الرهان: %s" to "Bet: %s",
                "رصيد غير كافٍ!" to "Not enough coins!",
                "مجموع الجائزة: %d" to "Prize Pool: %d",
                "💥 انفجار! خسرت!" to "💥 BOOM! Lost!",
                "🥚 اضغط بيضة!" to "🥚 Tap an egg!",
                "استلام" to "Collect",
                "🎉 فزت! +%s" to "🎉 You win! +%s",
                "🎉 كل البيض الآمن! اسحب الآن" to "🎉 All safe eggs! Cash out now",
                "تعذر الاتصال، أعد المحاولة" to "Connection failed, try again",
            ))
        }
    }
    private val prizeEmojis = arrayOf("💰", "💎", "🪙", "⭐", "👑")
    private val bombEmoji = "💣"
    private var betIndex = 0
    // Square egg size derived from the screen width (3 columns), the same
    // for every egg.
    private val eggSize: Int by lazy { (resources.displayMetrics.widthPixels * 0.22f).toInt() }

    // --- Views ---
    private lateinit var tvCoins: TextView
    private lateinit var tvBetAmount: TextView
    private lateinit var tvBet: TextView
    private lateinit var tvResult: TextView
    private lateinit var tvWinPool: TextView
    private lateinit var btnPlay: Button
    private lateinit var btnCashOut: Button
    private lateinit var btnBetUp: ImageButton
    private lateinit var btnBetDown: ImageButton
    private lateinit var eggsContainer: FrameLayout

    // Selectable bet amounts
    private val betLevels = longArrayOf(100, 200, 500, 1000, 2000, 5000, 10000)
    private var currentBet = betLevels[betIndex]

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing extras become empty strings, and an empty userId routes every call through
        // displayId.
        roomId = intent.getStringExtra("roomId") ?: ""
        displayId = intent.getStringExtra("displayId") ?: ""
        userId = intent.getStringExtra("userId") ?: ""
        setContentView(R.layout.activity_smash_eggs)
        GameUi.polish(this)
        GameSoundManager.attachIfPresent(this)

        tvCoins = findViewById(R.id.tvCoins)
        tvBetAmount = findViewById(R.id.tvBetAmount)
        tvBet = findViewById(R.id.tvBet)
        tvResult = findViewById(R.id.tvResult)
        tvWinPool = findViewById(R.id.tvWinPool)
        btnPlay = findViewById(R.id.btnPlay)
        btnCashOut = findViewById(R.id.btnCashOut)
        btnBetUp = findViewById(R.id.btnBetUp)
        btnBetDown = findViewById(R.id.btnBetDown)
        eggsContainer = findViewById(R.id.eggsContainer)
        loadCoins()
        setupControls()
    }

    private fun loadCoins() {
        if (userId.isNotEmpty()) {
            // The balance callback may arrive off the main thread, so the view update is posted to
            // the UI thread.
            FishingCoinManager.getCoinsByUid(userId) { coins ->
                userCoins = coins; runOnUiThread { updateCoinDisplay() }
            }
        } else {
            FishingCoinManager.getCoins(displayId) { coins ->
                userCoins = coins; runOnUiThread { updateCoinDisplay() }
            }
        }
    }

    private fun updateCoinDisplay() {
        tvCoins.text = "$userCoins"
    }

    private fun setupControls() {
        btnPlay.setOnClickListener { startGame() }
        btnCashOut.setOnClickListener { cashOut() }
        btnBetUp.setOnClickListener {
            // Bet changes are blocked while a round is open or smashEggsStart is in flight.
            // currentBet then stays equal to the bet the server took.
            if (betIndex < betLevels.size - 1 && !gameActive && !starting) {
                betIndex++
                currentBet = betLevels[betIndex]
                tvBetAmount.text = "$currentBet"; tvBet.text = L10n.t("الرهان: %s", currentBet)
            }
        }
        btnBetDown.setOnClickListener {
            if (betIndex > 0 && !gameActive && !starting) {
                betIndex--
                currentBet = betLevels[betIndex]
                tvBetAmount.text = "$currentBet"; tvBet.text = L10n.t("الرهان: %s", currentBet)
            }
        }
    }

    private fun startGame() {
        // Rapid re-entry guard: ignore while a round is open or its
        // smashEggsStart call is still in flight.
        if (gameActive || starting) return

        // Check coins
        if (userCoins < currentBet) {
            showEffect(L10n.t("رصيد غير كافٍ!")); return
        }

        starting = true
        // Re-enabled in the callback whatever the result, so a refused start leaves Play usable.
        btnPlay.isEnabled = false  // UI-disable during the in-flight call

        // Open the round on the server; it takes the bet.
        GameEconomyApi.smashEggsStart(
            uid = userId.ifEmpty { null }, displayId = if (userId.isEmpty()) displayId else null, bet = currentBet,
        ) { r ->
            runOnUiThread {
                starting = false
                btnPlay.isEnabled = true
                if (!r.committed) {
                    showEffect(L10n.t("لا رصيد!")); return@runOnUiThread
                }
                // If the server omits coinsAfter, the balance is estimated locally: 1000 coins
                // with a 200 bet shows 800.
                userCoins = r.coinsAfter ?: (userCoins - r.bet)
                updateCoinDisplay()
                roundId = r.roundId
                safeCount = 0; cashoutValue = 0L
                bombIndex = -1; revealed.clear()
                roundActive = true
                beginRound()
            }
        }
    }

    /** Build the 3×3 grid + UI for an already-open server round. */
    private fun beginRound() {
        gameActive = true
        // Reset per round so gameOver can run for this new round.
        settled = false
        bombIndex = -1
        eggButtons.clear()
        btnPlay.visibility = View.GONE
        btnCashOut.visibility = View.VISIBLE
        // Cashout stays locked until ≥1 egg is revealed safe.
        btnCashOut.isEnabled = false
        btnCashOut.alpha = 0.5f
        btnCashOut.text = L10n.t("استلام")
        tvWinPool.text = L10n.t("مجموع الجائزة: %d", 0)
        eggsContainer.removeAllViews()

        // No local bomb pick: each tap is judged server-side by
        // smashEggsReveal. Build the 3×3 grid of egg buttons.
        val grid = GridLayout(this).apply {
            columnCount = 3
            rowCount = 3
            useDefaultMargins = true
            alignmentMode = GridLayout.ALIGN_BOUNDS
        }

        for (i in 0..8) {
            val btn = createEggButton(i)
            val params = GridLayout.LayoutParams().apply {
                width = eggSize
                height = eggSize
                setMargins(8, 8, 8, 8)
                // Index maps row-major onto the grid: 5 goes to row 1, column 2.
                columnSpec = GridLayout.spec(i % 3)
                rowSpec = GridLayout.spec(i / 3)
            }
            btn.layoutParams = params
            grid.addView(btn)
            eggButtons.add(btn)
        }

        eggsContainer.addView(grid)
        showEffect(L10n.t("🥚 اضغط بيضة!"))
    }

    private fun createEggButton(index: Int): Button {
        val btn = Button(this).apply {
            text = "🥚"
            textSize = 36f
            gravity = Gravity.CENTER
            // Each button gets its own GradientDrawable, so a change on one
            // egg never affects the others.
            val bg = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(Color.parseColor("#3A2A1A"))
                setStroke(3, Color.parseColor("#8B6914"))
            }
            background = bg
            // Taps after the round ends do nothing. smashEgg re-checks the state as well.
            setOnClickListener { if (gameActive) smashEgg(this, index) }
        }
        // Bounce in animation
        btn.animate().scaleX(0f).scaleY(0f).setDuration(0).start()
        // Eggs start 50 ms apart, so egg 8 starts at 400 ms.
        btn.animate().scaleX(1f).scaleY(1f).setDuration(300).setStartDelay(index * 50L).setInterpolator(OvershootInterpolator()).start()
        return btn
    }

    private fun smashEgg(btn: Button, index: Int) {
        // Safe re-taps and stray post-round callbacks do nothing.
        if (!gameActive || !roundActive || !btn.isEnabled) return
        // A second tap on an already revealed egg sends no request.
        if (index in revealed) return
        val rid = roundId ?: return

        // The server judges this tap. Disable the tapped egg until the
        // server answers.
        btn.isEnabled = false
        GameEconomyApi.smashEggsReveal(
            uid = userId.ifEmpty { null }, displayId = if (userId.isEmpty()) displayId else null,
            roundId = rid, index = index,
        ) { rev ->
            runOnUiThread {
                if (!rev.committed) {
                    // bad_response leaves the round open and the egg tappable again. Every other
                    // rejection settles the round as lost.
                    if (rev.reason == "bad_response") {
                        // Ambiguous network result: re-enable the egg so
                        // the player can retry.
                        btn.isEnabled = true
                        showEffect(L10n.t("تعذر الاتصال، أعد المحاولة"))
                        return@runOnUiThread
                    }
                    // Any other rejection ends the round.
                    roundActive = false
                    gameOver(false)
                    return@runOnUiThread
                }
                // A cashout can close the round while this reveal is still in flight. A late
                // answer is then dropped so it cannot redraw the grid or re-enable cashout.
                if (!roundActive) return@runOnUiThread  // raced settle
                if (rev.bomb) {
                    bombIndex = index
                    roundActive = false
                    showBomb(btn)
                    gameOver(false)
                } else {
                    revealed.add(index)
                    safeCount = rev.safeCount
                    val prevCash = cashoutValue
                    cashoutValue = rev.cashoutValue
                    // Shows the gain from this egg only, clamped at zero so a lower server value
                    // never shows a negative gain. A move from 150 to 300 shows "+150".
                    val won = (cashoutValue - prevCash).coerceAtLeast(0L)

                    // Replace the egg with a prize + a clear visual "safe" state.
                    btn.text = prizeEmojis.random()
                    btn.background = GradientDrawable().apply {
                        shape = GradientDrawable.OVAL
                        setColor(Color.parseColor("#1A3A1A"))
                        setStroke(3, Color.parseColor("#44CC44"))
                    }
                    btn.animate().scaleX(1.5f).scaleY(1.5f).setDuration(150).withEndAction {
                        btn.animate().scaleX(0.8f).scaleY(0.8f).setDuration(150).start()
                    }.start()

                    tvWinPool.text = L10n.t("مجموع الجائزة: %d", cashoutValue)

                    if (won > 0) {
                        showEffect("+$won")
                    }
                    GameSoundManager.click()

                    // Enable cashout after at least 1 safe egg
                    btnCashOut.isEnabled = true
                    btnCashOut.alpha = 1f

                    // If all 8 safe eggs are done, suggest cashing out.
                    if (safeCount >= 8) {
                        showEffect(L10n.t("🎉 كل البيض الآمن! اسحب الآن"))
                    }
                }
            }
        }
    }

    private fun cashOut() {
        if (!gameActive || !roundActive || safeCount < 1) return
        val rid = roundId ?: return
        // Clearing roundActive before the call makes a second Collect tap return at the guard
        // above. Only the bad_response branch sets it back.
        roundActive = false  // optimistic single-fire
        btnCashOut.isEnabled = false
        btnCashOut.alpha = 0.5f

        // Server-authoritative payout.
        GameEconomyApi.smashEggsCashout(
            uid = userId.ifEmpty { null }, displayId = if (userId.isEmpty()) displayId else null, roundId = rid,
        ) { r ->
            runOnUiThread {
                if (!r.committed) {
                    // Only the retriable failure (bad_response) re-enables
                    // cashout; any other rejection closes the round.
                    if (r.reason == "bad_response") {
                        // Reopens the round after an ambiguous cashout failure so the player can
                        // retry. roundId is kept for that retry.
                        roundActive = true
                        btnCashOut.isEnabled = true
                        btnCashOut.alpha = 1f
                        showEffect(L10n.t("تعذر الاتصال، أعد المحاولة"))
                    } else {
                        gameOver(false)
                    }
                    return@runOnUiThread
                }
                if (r.payout > 0) {
                    // Without coinsAfter, the payout is added locally: 800 plus a 300 payout shows
                    // 1100.
                    userCoins = r.coinsAfter ?: (userCoins + r.payout)
                    updateCoinDisplay()
                    // When the server caps the payout, the pool display is corrected to the amount
                    // actually paid.
                    if (r.capped) {
                        tvWinPool.text = L10n.t("مجموع الجائزة: %d", r.payout)
                    }
                    gameOver(true, r.payout)
                } else {
                    // Zero payout: end the round visibly and restore the
                    // controls.
                    gameOver(false)
                }
            }
        }
    }

    private fun gameOver(won: Boolean, payout: Long = 0L) {
        // Reveal rejection, bomb, cashout rejection, zero payout and win all end here. The flag
        // keeps the sound, message and delayed reset to one run per round. beginRound clears it.
        if (settled) return   // an activity-local round settles exactly once
        settled = true
        gameActive = false
        roundActive = false

        if (won) {
            GameSoundManager.win()
            showEffect(L10n.t("🎉 فزت! +%s", formatNum(payout)))
            floatReward("+${formatNum(payout)}")
        } else {
            GameSoundManager.lose()
            showEffect(L10n.t("💥 انفجار! خسرت!"))
            // Show the bomb egg, if the server reported one.
            if (bombIndex >= 0) {
                // getOrNull keeps an index outside the grid from throwing.
                eggButtons.getOrNull(bombIndex)?.let { showBomb(it) }
            }
        }

        // Disable the eggs that were not smashed.
        revealRemaining()

        // The grid and result stay on screen for 2 s before the reset. onDestroy removes this
        // callback if the activity goes first.
        handler.postDelayed({
            // Restart — clear all server-round state.
            gameActive = false; roundActive = false; roundId = null
            safeCount = 0; cashoutValue = 0L
            bombIndex = -1; revealed.clear()
            tvWinPool.text = L10n.t("مجموع الجائزة: %d", 0)
            btnPlay.visibility = View.VISIBLE
            btnCashOut.visibility = View.GONE
            eggsContainer.removeAllViews()
            eggButtons.clear()
        }, 2000)
    }

    /** Display the bomb egg — clear red visual state (with a stroke) */
    private fun showBomb(btn: Button) {
        btn.text = bombEmoji
        btn.background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(Color.parseColor("#440000"))
            setStroke(3, Color.RED)
        }
    }

    /** Disables any egg that is still enabled and fades it out */
    private fun revealRemaining() {
        for (egg in eggButtons) {
            // Revealed safe eggs, the bomb egg and any egg with a reveal in flight are already
            // disabled. They keep full alpha, so only untouched eggs fade.
            if (!egg.isEnabled) continue
            // Disable egg + half-transparent since it's not chosen by the player
            egg.isEnabled = false
            egg.alpha = 0.4f
        }
    }

    /**
     * Produces one decimal in the default locale, so 1500 becomes "1.5K" and 2500000 becomes
     * "2.5M". Values below 1000 print as-is.
     */
    private fun formatNum(n: Long): String = when {
        n >= 1_000_000 -> String.format("%.1fM", n / 1_000_000.0)
        n >= 1_000 -> String.format("%.1fK", n / 1_000.0)
        else -> n.toString()
    }

    /** Floating-reward text (+amount) — rises and fades from the screen centre */
    private fun floatReward(text: String) {
        val tv = TextView(this).apply {
            this.text = text
            textSize = 22f
            setTextColor(Color.parseColor("#FFD700"))
            setShadowLayer(6f, 2f, 2f, Color.BLACK)
            gravity = Gravity.CENTER
        }
        // Anchor at the center of the content root
        val root = window.decorView.findViewById<FrameLayout>(android.R.id.content)
        val lp = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER,
        )
        root.addView(tv, lp)
        tv.animate()
            .translationY(-160f)
            .alpha(0f)
            .setDuration(1100)
            .withEndAction { runOnUiThread { try { (tv.parent as? ViewGroup)?.removeView(tv) } catch (_: Exception) {} } }
            .start()
    }

    private fun showEffect(text: String) {
        tvResult.text = text; tvResult.visibility = View.VISIBLE
        tvResult.alpha = 0f; tvResult.scaleX = 0.5f; tvResult.scaleY = 0.5f
        tvResult.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(200).setInterpolator(OvershootInterpolator()).withEndAction {
            // The message holds for 1.2 s before fading. A newer showEffect restarts the fade-in,
            // but an earlier pending fade can still hide it early.
            handler.postDelayed({
                tvResult.animate().alpha(0f).setDuration(300).withEndAction { tvResult.visibility = View.GONE }.start()
            }, 1200)
        }.start()
    }

    /**
     * Drops the pending round reset and message fades so they never touch views after destroy.
     */
    override fun onDestroy() { super.onDestroy(); handler.removeCallbacksAndMessages(null) }
}
