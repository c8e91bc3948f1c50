/*
 * Runs a timed wheel round where the player stakes on eight options, and one server call settles
 * every stake before the wheel animates to a matching slice. A 20-second countdown ends in
 * spinWheel, which sends all stakes through GameEconomyApi.roundMulti. The reply picks a segment
 * through bestWinningIndex or pickUnbetIndex, spinTo animates the wheel there, and evaluateResult
 * updates the balance and history before resetBets clears the stakes. The spinning flag locks taps
 * and chip changes while a round is out, and settled tells updateDisplays whether the stakes have
 * already left userCoins. wheelRotation carries the wheel angle across rounds and across redraws
 * of the wheel view.
 */
package com.valmerix.app

import android.animation.ValueAnimator
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.Button
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.valmerix.app.rv.GameEconomyApi

import kotlin.math.cos
import kotlin.random.Random

/**
 * Greedy Lion — 20s wheel mini game.
 *
 * The stakes on up to 7 options are settled in one [GameEconomyApi.roundMulti] call
 * before the wheel spins; the wheel then stops on the best-paying winning option,
 * or on an unstaked one when nothing won.
 */
class GreedyLionActivity : AppCompatActivity() {

    companion object {
        init {
            // Registers English text for each Arabic key later passed to L10n.t; it runs when the
            // companion is first initialized.
            L10n.register(mapOf(
                "إيقاف" to "Stop",
                "تلقائي" to "Auto",
                "حد أقصى 7 خيارات!" to "Max 7 options!",
                "رصيد غير كافٍ!" to "Not enough balance!",
                "لا يوجد رصيد!" to "No balance!",
                "الاختيارات: %d/8" to "Selections: %d/8",
                "إجمالي الرهان: %s" to "Total bet: %s",
                "الجولة %d" to "Round %d",
                "ضع رهان أولاً!" to "Place a bet first!",
                "%s حظ أوفر!" to "%s Better luck!",
            ))
        }
    }

    /**
     * key is what the server receives in each RoundBet and what result keys are matched against;
     * multiplier is shown as xN and also sent with the stake.
     */
    data class Segment(val key: String, val emoji: String, val label: String, val multiplier: Long, val color: Int, val weight: Int)

    /**
     * The three ids come from intent extras and default to empty; a non-empty userId takes
     * precedence over displayId for both the balance lookup and settlement.
     */
    private var roomId = ""
    private var displayId = ""
    private var userId = ""
    /**
     * Every delayed step is posted on this main-thread handler, so onDestroy can drop all of them
     * in one call.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var countdownTimer: CountDownTimer? = null
    private var wheelAnimator: ValueAnimator? = null

    private var currentBet = 100L
    /**
     * Stake per option, where index i matches segments[i], optButtons[i] and optBetLabels[i].
     */
    private val bets = LongArray(8)
    /**
     * Last balance reported by the wallet or by the server; before settlement it still includes
     * the pending stakes.
     */
    private var userCoins = 0L
    /**
     * Sum of payouts within this activity instance only; it starts at zero each time the screen
     * opens.
     */
    private var dailyWin = 0L
    private var roundNumber = 0
    private var autoMode = false
    private var spinning = false
    /**
     * Set by evaluateResult and cleared only by resetBets.
     */
    private var settled = false // current bets already settled server-side

    private lateinit var tvCoins: TextView
    private lateinit var tvRound: TextView
    private lateinit var tvTimer: TextView
    private lateinit var tvResult: TextView
    private lateinit var tvDailyWin: TextView
    private lateinit var tvSelectedCount: TextView
    private lateinit var tvTotalBet: TextView
    private lateinit var wheelContainer: FrameLayout
    private lateinit var historyContainer: LinearLayout
    private lateinit var historyScroll: HorizontalScrollView
    private lateinit var btnAuto: Button
    private lateinit var optButtons: List<LinearLayout>
    private lateinit var optBetLabels: List<TextView>
    private var wheelView: WheelView? = null
    /**
     * Cumulative angle in degrees that grows with every spin and is never wrapped; drawWheel
     * reapplies it so a redraw keeps the wheel where it stopped.
     */
    private var wheelRotation = 0f

    // Weight = number of wheel slices the segment occupies.
    private val segments = listOf(
        Segment("strawberry", "🍓", "فراولة", 5, Color.parseColor("#E8446D"), 4),
        Segment("chicken", "🍗", "دجاج", 45, Color.parseColor("#D4A028"), 1),
        Segment("octopus", "🐙", "أخطبوط", 25, Color.parseColor("#7B48C3"), 2),
        Segment("fish", "🐟", "سمكة", 15, Color.parseColor("#2E9BD6"), 3),
        Segment("meat", "🥩", "لحم", 10, Color.parseColor("#C4573A"), 3),
        Segment("grapes", "🍇", "عنب", 5, Color.parseColor("#8E44AD"), 4),
        Segment("lettuce", "🥬", "خس", 5, Color.parseColor("#27AE60"), 4),
        Segment("corn", "🌽", "ذرة", 5, Color.parseColor("#F39C12"), 4),
    )

    /**
     * Order must match segments, so btnOpt1 stands for the first segment and btnOpt8 for the last.
     */
    private val optIds = intArrayOf(R.id.btnOpt1, R.id.btnOpt2, R.id.btnOpt3, R.id.btnOpt4, R.id.btnOpt5, R.id.btnOpt6, R.id.btnOpt7, R.id.btnOpt8)
    private val optLabelIds = intArrayOf(R.id.tvOpt1Bet, R.id.tvOpt2Bet, R.id.tvOpt3Bet, R.id.tvOpt4Bet, R.id.tvOpt5Bet, R.id.tvOpt6Bet, R.id.tvOpt7Bet, R.id.tvOpt8Bet)

    /**
     * Views are bound before drawWheel, loadCoins, setupControls and startNewRound run, because
     * each of them writes to those views.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        roomId = intent.getStringExtra("roomId") ?: ""
        displayId = intent.getStringExtra("displayId") ?: ""
        userId = intent.getStringExtra("userId") ?: ""
        setContentView(R.layout.activity_greedy_lion)
        GameUi.polish(this)
        GameSoundManager.attachIfPresent(this)

        tvCoins = findViewById(R.id.tvPlayerCoins); tvRound = findViewById(R.id.tvRound)
        tvTimer = findViewById(R.id.tvTimer); tvResult = findViewById(R.id.tvResult)
        tvDailyWin = findViewById(R.id.tvDailyWin); tvSelectedCount = findViewById(R.id.tvSelectedCount)
        tvTotalBet = findViewById(R.id.tvTotalBet); wheelContainer = findViewById(R.id.wheelContainer)
        historyContainer = findViewById(R.id.historyContainer); historyScroll = findViewById(R.id.historyScroll)
        btnAuto = findViewById(R.id.btnAuto)
        optButtons = optIds.map { findViewById(it) }
        optBetLabels = optLabelIds.map { findViewById(it) }

        drawWheel(); loadCoins(); setupControls(); startNewRound()
    }

    /**
     * Cancels the timer, the animator and every pending handler post so no delayed round step
     * touches views after destruction.
     */
    override fun onDestroy() { super.onDestroy(); countdownTimer?.cancel(); wheelAnimator?.cancel(); handler.removeCallbacksAndMessages(null) }

    // ── wallet ───────────────────────────────────────────────

    private fun loadCoins() {
        // The display update is wrapped in runOnUiThread, so it works whichever thread the wallet
        // calls back on.
        val cb: (Long) -> Unit = { c -> userCoins = c; runOnUiThread { updateDisplays() } }
        if (userId.isNotEmpty()) FishingCoinManager.getCoinsByUid(userId, cb)
        else FishingCoinManager.getCoins(displayId, cb)
    }

    // During a settled round the stake is already out of `userCoins`.
    private fun updateDisplays() {
        // Before settlement the shown balance subtracts pending stakes: with userCoins 5000 and
        // stakes of 1100 it shows 3.9K. After settlement the stake is not subtracted again.
        val staked = if (settled) 0L else bets.sum()
        tvCoins.text = formatNum(maxOf(userCoins - staked, 0L))
        tvDailyWin.text = formatNum(dailyWin)
    }

    /**
     * For example, 999 gives "999", 1500 gives "1.5K" and 2,345,678 gives "2.3M".
     */
    private fun formatNum(n: Long): String = when { n >= 1_000_000 -> "%.1fM".format(n / 1_000_000.0); n >= 1_000 -> "%.1fK".format(n / 1_000.0); else -> n.toString() }

    // ── betting ──────────────────────────────────────────────

    private fun setupControls() {
        for (i in 0..7) optButtons[i].setOnClickListener { onOptionTap(i) }
        updateBetHighlights(); updateOptionLabels()
        findViewById<Button>(R.id.btnBet100).setOnClickListener { selectBet(100L) }
        findViewById<Button>(R.id.btnBet1K).setOnClickListener { selectBet(1000L) }
        findViewById<Button>(R.id.btnBet10K).setOnClickListener { selectBet(10000L) }
        findViewById<Button>(R.id.btnBet100K).setOnClickListener { selectBet(100000L) }
        findViewById<TextView>(R.id.btnBack).setOnClickListener { finish() }
        // Turning auto on while idle starts a round at once. New rounds after a spin are scheduled
        // only while autoMode is on.
        btnAuto.setOnClickListener { autoMode = !autoMode; btnAuto.text = L10n.t(if (autoMode) "إيقاف" else "تلقائي"); btnAuto.backgroundTintList = ColorStateList.valueOf(Color.parseColor(if (autoMode) "#CC2222" else "#22AA22")); if (autoMode && !spinning) startNewRound() }
    }

    /**
     * Chip changes are ignored during a spin, so the stake size cannot change while a settlement
     * is out.
     */
    private fun selectBet(amount: Long) { if (spinning) return; currentBet = amount; updateBetHighlights() }

    private fun updateBetHighlights() {
        // values must stay in the same order as btns, because the index pairs each button with its
        // amount.
        val values = longArrayOf(100L, 1000L, 10000L, 100000L)
        val btns = listOf(findViewById<Button>(R.id.btnBet100), findViewById(R.id.btnBet1K), findViewById(R.id.btnBet10K), findViewById(R.id.btnBet100K))
        btns.forEachIndexed { i, b -> b.alpha = if (currentBet == values[i]) 1f else 0.5f }
    }

    private fun onOptionTap(index: Int) {
        if (spinning) return
        // Adding to an option that already has a stake is allowed even with seven options staked;
        // only a new eighth option is refused.
        if (bets.count { it > 0 } >= 7 && bets[index] == 0L) { showEffect(L10n.t("حد أقصى 7 خيارات!")); return }
        // Checks all pending stakes plus this tap. With userCoins 1000, stakes 900 and currentBet
        // 100, the tap is allowed; the next one is refused.
        if (userCoins < bets.sum() + currentBet) { showEffect(L10n.t("رصيد غير كافٍ!")); return }
        // Stakes accumulate, so two taps at 1K put 2000 on that option.
        bets[index] += currentBet
        GameSoundManager.bet()
        updateDisplays(); updateOptionLabels(); highlightOption(index)
    }

    private fun highlightOption(index: Int) { val btn = optButtons[index]; btn.animate().scaleX(1.15f).scaleY(1.15f).setDuration(100).withEndAction { btn.animate().scaleX(1f).scaleY(1f).setDuration(100).start() }.start() }

    /**
     * Rebuilds the label, alpha and a fresh background for all eight options from bets. A staked
     * option gets a gold 4px stroke and its amount; an unstaked one is dimmed to 0.5.
     */
    private fun updateOptionLabels() {
        var totalBet = 0L; var selected = 0
        for (i in 0..7) {
            val b = bets[i]; val seg = segments[i]
            if (b > 0) {
                selected++; totalBet += b
                optBetLabels[i].text = "x${seg.multiplier}\n${formatNum(b)}"; optBetLabels[i].setTextColor(Color.parseColor("#FFD700")); optBetLabels[i].textSize = 12f; optBetLabels[i].setLineSpacing(0f, 0.9f); optButtons[i].alpha = 1f
                optButtons[i].background = android.graphics.drawable.GradientDrawable().apply { setColor(seg.color); setStroke(4, Color.parseColor("#FFD700")); cornerRadius = 10f }
            } else {
                optBetLabels[i].text = "x${seg.multiplier}"; optBetLabels[i].setTextColor(Color.parseColor("#CCCCCC")); optBetLabels[i].textSize = 12f; optButtons[i].alpha = 0.5f
                optButtons[i].background = android.graphics.drawable.GradientDrawable().apply { setColor(seg.color); setStroke(2, Color.parseColor("#555555")); cornerRadius = 10f }
            }
        }
        tvSelectedCount.text = L10n.t("الاختيارات: %d/8", selected); tvTotalBet.text = L10n.t("إجمالي الرهان: %s", formatNum(totalBet))
    }

    // ── round loop ───────────────────────────────────────────

    private fun startNewRound() {
        // Bets are not cleared here; resetBets clears them at the end of each round, so stakes
        // placed during the countdown are the ones that get spun.
        if (spinning) return
        bets.sum(); roundNumber++; tvRound.text = L10n.t("الجولة %d", roundNumber)
        // Recreating the wheel keeps wheelRotation, so the wheel starts where the last spin
        // stopped.
        drawWheel(); startCountdown()
    }

    private fun startCountdown() {
        countdownTimer?.cancel()
        countdownTimer = object : CountDownTimer(20000, 1000) {
            // s is rounded up: ms 19,990 shows 20, ms 4,999 shows 5 in red, and ms 5,000 shows 6
            // in gold.
            override fun onTick(ms: Long) { val s = ms / 1000 + 1; tvTimer.text = "$s"; tvTimer.setTextColor(if (s <= 5) Color.parseColor("#FF4444") else Color.parseColor("#FFD700")) }
            // The short delay lets the 0 render before the spin begins.
            override fun onFinish() { tvTimer.text = "0"; tvTimer.setTextColor(Color.RED); handler.postDelayed({ spinWheel() }, 300) }
        }.start()
    }

    // ── wheel ────────────────────────────────────────────────

    private fun drawWheel() {
        wheelContainer.removeAllViews()
        // The wheel is a square sized to 85% of the screen width.
        val size = (resources.displayMetrics.widthPixels * 0.85f).toInt()
        wheelView = WheelView(this, segments, size).apply { rotation = wheelRotation }
        wheelContainer.addView(wheelView, FrameLayout.LayoutParams(size, size).apply { gravity = Gravity.CENTER })
    }

    /** Highest-paying winning wager of the round → its segment index, falling back to the round's winning key. */
    private fun bestWinningIndex(r: GameEconomyApi.Round): Int? {
        // Reads result["wins"], skips entries that are not maps, and keeps those whose "won" is
        // exactly true; a missing result gives an empty list.
        val wins = ((r.result?.get("wins") as? List<*>)?.filterIsInstance<Map<*, *>>() ?: emptyList())
            .filter { it["won"] == true }
        // A missing or non-numeric payout counts as 0, and on a tie maxByOrNull keeps the first
        // entry.
        val best = wins.maxByOrNull { (it["payout"] as? Number)?.toLong() ?: 0L }
        // Without a winning entry it uses r.winningKey, and returns null when both are absent so
        // the caller picks an unstaked slice.
        val key = best?.get("key") as? String ?: r.winningKey ?: return null
        // A key that matches no segment also yields null.
        return segments.indexOfFirst { it.key == key }.takeIf { it >= 0 }
    }

    /**
     * When nothing won, the wheel lands on a random unstaked option so it never shows a staked one
     * as the outcome; any index is used only when every option has a stake.
     */
    private fun pickUnbetIndex(): Int {
        val candidates = segments.indices.filter { bets[it] == 0L }
        return if (candidates.isNotEmpty()) candidates.random() else segments.indices.random()
    }

    /** winOrigIndex = segment INDEX (0..7) */
    private fun spinTo(winOrigIndex: Int, r: GameEconomyApi.Round) {
        val wheelSegments = mutableListOf<Segment>()
        // Expands segments into 25 slices by weight, in the same order WheelView.onDraw draws
        // them, so slice indices agree.
        for (seg in segments) for (k in 0 until seg.weight) wheelSegments.add(seg)
        val targetSeg = segments[winOrigIndex]
        // Targets the segment's first slice: for octopus, the 4 strawberry slices and 1 chicken
        // slice come first, so winIndex is 5.
        val winIndex = wheelSegments.indexOfFirst { it.key == targetSeg.key }.coerceAtLeast(0)
        val segAngle = 360f / wheelSegments.size
        // Slice i is drawn starting at the top, so rotating by this angle puts its centre at 12
        // o'clock. With 25 slices of 14.4°, winIndex 5 gives 360 − 72 − 7.2 = 280.8.
        val landing = 360f - winIndex * segAngle - segAngle / 2
        // Spin 8 full turns and land on `landing`, whatever angle the wheel stopped at last round.
        val targetRotation = (landing + 360f * 8) - (wheelRotation % 360f)
        // End angle equals landing modulo 360: from wheelRotation 1000 (1000 mod 360 is 280), the
        // delta is 280.8 + 2880 − 280 = 2880.8, ending at 3880.8, which is 280.8 modulo 360.
        wheelAnimator = ValueAnimator.ofFloat(wheelRotation, wheelRotation + targetRotation).apply {
            duration = 5000; interpolator = AccelerateDecelerateInterpolator()
            addUpdateListener { val a = it.animatedValue as Float; wheelRotation = a; wheelView?.rotation = a }
            // The result is shown only when the wheel stops, using the segment chosen before the
            // spin.
            addListener(object : android.animation.AnimatorListenerAdapter() { override fun onAnimationEnd(a: android.animation.Animator) { evaluateResult(targetSeg, r) } })
            start()
        }
        GameSoundManager.spin()
    }

    private fun spinWheel() {
        val total = bets.sum()
        // With no stakes no server call is made; in auto mode the next round starts one second
        // later.
        if (total == 0L) {
            showEffect(L10n.t("ضع رهان أولاً!")); spinning = false
            if (autoMode) { resetBets(); handler.postDelayed({ startNewRound() }, 1000) }
            return
        }
        if (userCoins < total) { showEffect(L10n.t("رصيد غير كافٍ!")); spinning = false; return }
        // Set before the asynchronous call, so taps and chip changes stay blocked until
        // evaluateResult's delayed reset.
        spinning = true
        // One RoundBet per staked option, carrying its key, amount and multiplier as a Double.
        val wagers = segments.indices.filter { bets[it] > 0 }
            .map { GameEconomyApi.RoundBet(segments[it].key, bets[it], segments[it].multiplier.toDouble()) }
        // Exactly one id is sent: userId when set, otherwise displayId with userId as null.
        GameEconomyApi.roundMulti(
            userId.takeIf { it.isNotEmpty() }, displayId.takeIf { userId.isEmpty() },
            "greedy_lion", wagers
        ) { r ->
            runOnUiThread {
                // Drops the reply if the activity has gone, since every step below touches views.
                if (isFinishing || isDestroyed) return@runOnUiThread
                // An uncommitted round is reported as insufficient balance; stakes are cleared and
                // userCoins is left unchanged.
                if (!r.committed) { showEffect(L10n.t("رصيد غير كافٍ!")); spinning = false; resetBets(); updateDisplays(); if (autoMode) handler.postDelayed({ startNewRound() }, 1000); return@runOnUiThread }
                val idx = bestWinningIndex(r) ?: pickUnbetIndex()
                spinTo(idx, r)
            }
        }
    }

    /** `segment` = the winning wheel slice driving the spin. */
    private fun evaluateResult(segment: Segment, r: GameEconomyApi.Round) {
        // The server balance wins when present; otherwise it is derived, so userCoins 5000, bet
        // 1100 and payout 5000 give 8900.
        userCoins = r.coinsAfter ?: (userCoins - r.bet + r.payout)
        // Bets still hold the stakes during the pause below, so this stops updateDisplays from
        // subtracting them a second time.
        settled = true
        if (r.payout > 0) {
            dailyWin += r.payout
            updateDisplays()
            GameSoundManager.win()
            // The multiplier shown is that of the segment the wheel landed on, while the amount is
            // the round's total payout.
            showEffect("${segment.emoji} x${segment.multiplier}! +${formatNum(r.payout)}")
            playWinEffect(segment)
        } else {
            updateDisplays()
            GameSoundManager.lose()
            showEffect(L10n.t("%s حظ أوفر!", segment.emoji))
        }
        addHistoryItem(segment)
        // After 2.5 s the round unlocks and stakes clear; in auto mode the next round starts one
        // second later, 3.5 s after the wheel stops.
        handler.postDelayed({ spinning = false; resetBets(); updateDisplays(); if (autoMode) handler.postDelayed({ startNewRound() }, 1000) }, 2500)
    }

    /**
     * Pulses the wheel, then launches 20 copies of the emoji from the bottom edge of the content
     * root; each one removes itself when its animation ends.
     */
    private fun playWinEffect(segment: Segment) {
        wheelContainer.animate().scaleX(1.1f).scaleY(1.1f).setDuration(200).setInterpolator(OvershootInterpolator()).withEndAction {
            wheelContainer.animate().scaleX(1f).scaleY(1f).setDuration(200).start()
        }.start()
        val root = window.decorView.findViewById<FrameLayout>(android.R.id.content) ?: return
        for (i in 0 until 20) {
            val star = TextView(this); star.text = segment.emoji; star.textSize = Random.nextInt(18, 34).toFloat()
            val startX = Random.nextInt(50, resources.displayMetrics.widthPixels - 50).toFloat()
            star.x = startX; star.y = resources.displayMetrics.heightPixels.toFloat(); root.addView(star)
            // Each copy rises to a y between 50 and 400, drifts up to 100px sideways, fades and
            // shrinks over 0.8–1.6 s.
            star.animate().y(Random.nextInt(50, 400).toFloat()).x(startX + Random.nextFloat() * 200f - 100f).alpha(0f).scaleX(0.1f).scaleY(0.1f).setDuration(Random.nextLong(800L, 1600L)).setInterpolator(AccelerateDecelerateInterpolator()).withEndAction { try { if (star.parent != null) root.removeView(star) } catch (_: Exception) {} }.start()
        }
    }

    /**
     * Newest result goes in at index 0 on the left. Past 20 items the last child, which is the
     * oldest, is removed.
     */
    private fun addHistoryItem(segment: Segment) {
        val circle = TextView(this); circle.text = segment.emoji; circle.textSize = 18f; circle.gravity = Gravity.CENTER
        val sizePx = (28 * resources.displayMetrics.density).toInt()
        circle.layoutParams = LinearLayout.LayoutParams(sizePx, sizePx)
        circle.background = android.graphics.drawable.GradientDrawable().apply { shape = android.graphics.drawable.GradientDrawable.OVAL; setColor(Color.parseColor("#33000000")); setStroke(2, segment.color) }
        historyContainer.addView(circle, 0)
        if (historyContainer.childCount > 20) historyContainer.removeViewAt(historyContainer.childCount - 1)
        // The scroll is delayed so it runs after layout has placed the new item.
        handler.postDelayed({ historyScroll.fullScroll(HorizontalScrollView.FOCUS_LEFT) }, 100)
    }

    /**
     * Also clears settled, so the next round's stakes are again subtracted in updateDisplays.
     */
    private fun resetBets() { for (i in bets.indices) bets[i] = 0L; settled = false; updateOptionLabels() }

    /**
     * The text pops in over 200 ms, holds for 1.2 s, then fades over 400 ms; a new call resets the
     * view before animating again.
     */
    private fun showEffect(text: String) {
        tvResult.text = text; tvResult.visibility = View.VISIBLE; tvResult.alpha = 0f; tvResult.scaleX = 0.5f; tvResult.scaleY = 0.5f; tvResult.setTextColor(Color.parseColor("#FFD700"))
        tvResult.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(200).setInterpolator(OvershootInterpolator()).withEndAction {
            handler.postDelayed({ tvResult.animate().alpha(0f).setDuration(400).withEndAction { tvResult.visibility = View.GONE }.start() }, 1200)
        }.start()
    }

    /**
     * Draws a fixed wheel from its own width and height. The spin comes only from the View
     * rotation set in spinTo, so onDraw never needs the angle.
     */
    inner class WheelView(context: Context, private val segs: List<Segment>, private val size: Int) : View(context) {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG); private val borderP = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 3f; color = Color.parseColor("#8B6914") }; private val armP = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#6B4E14"); strokeWidth = 5f }; private val txtP = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; textAlign = Paint.Align.CENTER; isFakeBoldText = true }; private val emojiP = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER; isFakeBoldText = true }
        /**
         * The radius leaves 16px for the outer rings drawn at r+7 and r+12. Slices are expanded by
         * weight exactly as in spinTo, and the −90° offset starts slice 0 at the top.
         */
        override fun onDraw(canvas: Canvas) { val cx = width / 2f; val cy = height / 2f; val r = minOf(cx, cy) - 16f; val ws = mutableListOf<Segment>(); for (seg in segs) for (k in 0 until seg.weight) ws.add(seg); val ang = 360f / ws.size
            for (i in ws.indices) { val seg = ws[i]; val start = i * ang - 90f; paint.color = seg.color; paint.style = Paint.Style.FILL; canvas.drawArc(cx - r, cy - r, cx + r, cy + r, start, ang, true, paint); borderP.strokeWidth = 2f; borderP.color = Color.parseColor("#8B6914"); canvas.drawArc(cx - r, cy - r, cx + r, cy + r, start, ang, true, borderP)
                // Each slice's emoji and multiplier are anchored at 78% of the radius along the
                // slice's bisector.
                val mid = Math.toRadians((start + ang / 2).toDouble()); val rot = r * 0.78f; val chX = cx + (rot * cos(mid)).toFloat(); val chY = cy + (rot * kotlin.math.sin(mid)).toFloat()
                // Four stacked rounded rectangles are drawn under each emoji; the emoji sits 6px
                // above the anchor and the multiplier 24px above it.
                paint.color = Color.parseColor("#4A2A0A"); canvas.drawRoundRect(RectF(chX - 20, chY + 16, chX + 20, chY + 24), 4f, 4f, paint)
                paint.color = Color.parseColor("#6B4E14"); canvas.drawRoundRect(RectF(chX - 18, chY + 8, chX + 18, chY + 18), 3f, 3f, paint)
                paint.color = Color.parseColor("#A07828"); canvas.drawRoundRect(RectF(chX - 22, chY, chX + 22, chY + 10), 4f, 4f, paint)
                paint.color = Color.parseColor("#C09838"); canvas.drawRoundRect(RectF(chX - 20, chY + 1, chX + 20, chY + 5), 3f, 3f, paint)
                emojiP.textSize = 26f; canvas.drawText(seg.emoji, chX, chY - 6f, emojiP)
                txtP.textSize = 15f; txtP.color = Color.parseColor("#FFD700"); canvas.drawText("x${seg.multiplier}", chX, chY - 24f, txtP)
            }
            // Spokes run from 20% to 62% of the radius along each slice's centre line, drawn after
            // all slices so they lie on top.
            for (i in ws.indices) { val mid = Math.toRadians((i * ang - 90f + ang / 2).toDouble()); val sx = cx + (r * 0.2f * cos(mid)).toFloat(); val sy = cy + (r * 0.2f * kotlin.math.sin(mid)).toFloat(); val ex = cx + (r * 0.62f * cos(mid)).toFloat(); val ey = cy + (r * 0.62f * kotlin.math.sin(mid)).toFloat(); canvas.drawLine(sx, sy, ex, ey, armP) }
            // The hub covers the inner 20% of the radius, with a 5px gold rim beneath it.
            val hc = r * 0.2f; paint.color = Color.parseColor("#D4A028"); canvas.drawCircle(cx, cy, hc + 5, paint); paint.color = Color.parseColor("#2A1A0A"); canvas.drawCircle(cx, cy, hc, paint)
            emojiP.textSize = hc * 0.8f; canvas.drawText("🦝", cx, cy + hc * 0.25f, emojiP); emojiP.textSize = hc * 0.45f; canvas.drawText("🪙", cx, cy + hc * 0.75f, emojiP)
            // Two concentric rings are drawn just outside the slices, in gold and then in darker
            // brown.
            borderP.color = Color.parseColor("#D4A028"); borderP.strokeWidth = 3f; canvas.drawCircle(cx, cy, r + 7, borderP)
            borderP.color = Color.parseColor("#8B6914"); borderP.strokeWidth = 2f; canvas.drawCircle(cx, cy, r + 12, borderP) }
    }
}
