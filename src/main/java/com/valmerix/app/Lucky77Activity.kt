/*
 * Runs a timed wheel-betting round: a 15-second countdown lets the player stack stakes on up to
 * two of three segment types, then the stakes go to GameEconomyApi.roundMulti and the returned
 * round decides where the wheel stops. The wheel is a shuffled list of ten type strings, drawn
 * once into a bitmap; rotating its container and reading the segment at the fixed top pointer
 * turns that list into the shown result. The bet fields, activeTypes and the spinning flag are
 * shared by the click handlers, the timer and the round callback, and spinning blocks bet edits
 * from the server call until resetGame. After each result the history strip, session profit and
 * balance are updated, and resetGame two seconds later clears the bets and restarts the countdown.
 */
package com.valmerix.app

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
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
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.valmerix.app.rv.GameEconomyApi
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random

class Lucky77Activity : AppCompatActivity() {

    // ── Views ──
    private lateinit var tvCoins: TextView
    /**
     * Shows whole seconds left in the countdown, turning red at 3 or fewer.
     */
    private lateinit var tvTimer: TextView
    private lateinit var tvBet: TextView
    private lateinit var tvTotalBet: TextView
    /**
     * Shared banner for short messages, popped in and faded out by showEffect.
     */
    private lateinit var tvResult: TextView
    private lateinit var tvProfit: TextView
    private lateinit var llHistory: LinearLayout
    private lateinit var historyScroll: HorizontalScrollView
    private lateinit var tvBangBet: TextView
    private lateinit var tvChoiceBet: TextView
    private lateinit var tv77Bet: TextView
    /**
     * Holds the wheel ImageView and is the view that gets rotated, scaled and shaken; wheelFrame
     * is its measured parent.
     */
    private lateinit var wheelContainer: FrameLayout
    private lateinit var wheelFrame: FrameLayout
    /**
     * A TextView used as the fixed pointer; positionPointer places it just above the wheel's top
     * edge.
     */
    private lateinit var ivPointer: TextView
    private lateinit var btnLeft: ImageButton
    private lateinit var btnRight: ImageButton
    private lateinit var btnBang: Button
    private lateinit var btnChoice: Button
    private lateinit var btn77: Button

    /**
     * Room id read from the intent; read nowhere else in this class.
     */
    private var roomId: String = ""
    /**
     * Fallback player id, used for coin lookup and for the round call only when userId is empty.
     */
    private var displayId: String = ""
    private var userId: String = ""
    /**
     * Last known balance; pending bets are not deducted here but only in the displayed value.
     */
    private var userCoins = 0L

    // ── bets ──
    private var bangBet = 0L
    /**
     * Stakes pile up per type: each tap adds currentBet, so two taps at 500 make 1000.
     */
    private var choiceBet = 0L
    private var seventySevenBet = 0L
    /**
     * Amount added per tap; always equal to betLevels[betIndex].
     */
    private var currentBet = 100L
    /**
     * Running sum of payout minus bet over every round since the screen opened.
     */
    private var sessionProfit = 0L
    /**
     * Types that hold a stake this round; addBet keeps it at two entries at most.
     */
    private val activeTypes = mutableSetOf<String>()

    /**
     * Stake steps walked by the arrow buttons; betIndex stays within 0..4.
     */
    private val betLevels = longArrayOf(100, 500, 1000, 5000, 10000)
    private var betIndex = 0

    private var countdownTimer: CountDownTimer? = null
    /**
     * True from the server call until resetGame; while set, bets and stake steps can't change.
     */
    private var spinning = false
    private var wheelAnimator: ValueAnimator? = null
    /**
     * Wheel side in pixels, set by drawWheel and read by positionPointer; stays 0 until the frame
     * is measured.
     */
    private var wheelSize = 0

    /**
     * Main-thread handler for the delayed reset and banner fade; onDestroy clears its queue.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Last results as type and won flag, oldest first, trimmed to 20 by recordResult.
     */
    private val historyResults = mutableListOf<Pair<String, Boolean>>()

    // ── عجلة 10 قطاعات ──
    // bang=4, choice=4, 77=2
    private val wheelSegments = mutableListOf<String>()

    // ── الإيموجيات ──
    private val bangEmojis = arrayOf("💥","💣","🔥","⚡")
    /**
     * Decorative emoji picked at random for the win banner, one array per type.
     */
    private val choiceEmojis = arrayOf("🥒","🟢","🎯","🎰")
    private val seventySevenEmojis = arrayOf("7️⃣","💎","👑","⭐")

    /**
     * Reads the player ids, binds views, then builds the segment list before drawing
     * (drawWheelBitmap reads it), loads the balance and starts the first countdown.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        roomId = intent.getStringExtra("roomId") ?: ""
        displayId = intent.getStringExtra("displayId") ?: ""
        userId = intent.getStringExtra("userId") ?: ""

        setContentView(R.layout.activity_lucky77)
        GameUi.polish(this)
        GameSoundManager.attachIfPresent(this)

        tvCoins = findViewById(R.id.tvCoins)
        tvTimer = findViewById(R.id.tvTimer)
        tvBet = findViewById(R.id.tvBet)
        tvTotalBet = findViewById(R.id.tvTotalBet)
        tvResult = findViewById(R.id.tvResult)
        tvProfit = findViewById(R.id.tvProfit)
        llHistory = findViewById(R.id.llHistory)
        historyScroll = findViewById(R.id.historyScroll)
        tvBangBet = findViewById(R.id.tvBangBet)
        tvChoiceBet = findViewById(R.id.tvChoiceBet)
        tv77Bet = findViewById(R.id.tv77Bet)
        wheelContainer = findViewById(R.id.wheelContainer)
        wheelFrame = findViewById(R.id.wheelFrame)
        ivPointer = findViewById(R.id.ivPointer)
        btnLeft = findViewById(R.id.btnLeft)
        btnRight = findViewById(R.id.btnRight)
        btnBang = findViewById(R.id.btnBang)
        btnChoice = findViewById(R.id.btnChoice)
        btn77 = findViewById(R.id.btn77)

        buildWheel()
        drawWheel()
        loadCoins()
        setupControls()
        updateTypeDisplays()
        startTimer()
    }

    /**
     * Stops the countdown, the wheel animation and any queued reset or banner fade so they don't
     * run against a finished screen.
     */
    override fun onDestroy() {
        super.onDestroy()
        countdownTimer?.cancel()
        wheelAnimator?.cancel()
        handler.removeCallbacksAndMessages(null)
    }

    // ═══════════════ LOAD COINS ═══════════════

    private fun loadCoins() {
        // Looks the balance up by userId when present, else by displayId; the callback stores the
        // value and then refreshes the text on the UI thread.
        if (userId.isNotEmpty()) {
            FishingCoinManager.getCoinsByUid(userId) { coins ->
                userCoins = coins
                runOnUiThread { updateCoinDisplay() }
            }
        } else {
            FishingCoinManager.getCoins(displayId) { coins ->
                userCoins = coins
                runOnUiThread { updateCoinDisplay() }
            }
        }
    }

    /**
     * Shows the balance minus all pending stakes, floored at 0: 1000 coins with 600 staked shows
     * 400.
     */
    private fun updateCoinDisplay() {
        val totalBet = bangBet + choiceBet + seventySevenBet
        tvCoins.text = (userCoins - totalBet).coerceAtLeast(0L).toString()
    }

    // ═══════════════ BUILD WHEEL ═══════════════
    // 10 قطاعات: bang=4, choice=4, 77=2 بترتيب عشوائي
    private fun buildWheel() {
        // Clears first so a rebuild doesn't append to old segments; the shuffle only changes the
        // order, never the 4/4/2 counts.
        wheelSegments.clear()
        repeat(4) { wheelSegments.add("bang") }
        repeat(4) { wheelSegments.add("choice") }
        repeat(2) { wheelSegments.add("77") }
        wheelSegments.shuffle()
    }

    // ═══════════════ DRAW WHEEL (الرسم) ═══════════════
    private fun drawWheel() {
        // Posting defers the work until the frame has had a layout pass; a zero size means it
        // hasn't been measured yet, so it retries every 120 ms.
        wheelFrame.post {

            // لو النشاط مقفول لا ترسم؛ لو الإطار لم يُقَس بعد أعد المحاولة لاحقاً
            if (isFinishing || isDestroyed) return@post
            val fw = wheelFrame.width
            val fh = wheelFrame.height
            if (fw <= 0 || fh <= 0) {
                wheelFrame.postDelayed({ drawWheel() }, 120)
                return@post
            }
            val density = resources.displayMetrics.density
            val avail = minOf(fw, fh)
            val margin = 22f * density              // هامش آمن خارج العجلة لمكان المؤشر
            // Side is the shorter frame edge minus 22 dp, clamped to 170–420 dp; at density 3 a
            // 1080×1200 frame gives 1080 − 66 = 1014 px, inside the 510–1260 range.
            wheelSize = (avail - margin).toInt().coerceIn((170 * density).toInt(), (420 * density).toInt())

            // Redraws from scratch each time, so calling drawWheel again replaces the wheel rather
            // than stacking a second one.
            drawWheelBitmap(wheelSize)

            // ضع المؤشر فوق العجلة بعد ما حُسبت أبعادها
            positionPointer()
        }
    }

    /**
     * Paints the wheel into a square bitmap: one filled and outlined pie slice per segment, an
     * emoji at the slice middle, then a dark hub with the "77" label, and puts it in a centered
     * ImageView.
     */
    private fun drawWheelBitmap(size: Int) {
        // Drops any earlier wheel image so only one ImageView is ever inside the rotating
        // container.
        wheelContainer.removeAllViews()

        val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        val paint = Paint().apply { isAntiAlias = true }
        val cx = size / 2f
        val cy = size / 2f
        // Used only to place the emoji; the slices themselves fill the whole bitmap bounds.
        val radius = cx - 5f
        // With ten segments each slice spans 36°, so segment i covers i·36° to i·36°+36°.
        val sweepAngle = 360f / wheelSegments.size

        val typeFillColor = mapOf(
            "bang" to Color.parseColor("#CC2222"),
            "choice" to Color.parseColor("#228822"),
            "77" to Color.parseColor("#AA0000")
        )
        val typeStrokeColor = mapOf(
            "bang" to Color.parseColor("#FF5555"),
            "choice" to Color.parseColor("#55CC55"),
            "77" to Color.parseColor("#FF0000")
        )
        val typeEmoji = mapOf("bang" to "🍆", "choice" to "🥒", "77" to "💎")

        for (i in wheelSegments.indices) {
            val type = wheelSegments[i]
            // Canvas angles start at 3 o'clock and grow clockwise, so segment 0 starts right of
            // center and 270° is straight up, the angle the pointer math relies on.
            val startAngle = i * sweepAngle

            paint.style = Paint.Style.FILL
            paint.color = typeFillColor[type] ?: Color.GRAY
            // The fill and the outline draw the same wedge; the outline pass just changes style
            // and color.
            canvas.drawArc(0f, 0f, size.toFloat(), size.toFloat(), startAngle, sweepAngle, true, paint)

            paint.color = typeStrokeColor[type] ?: Color.WHITE
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = 3f
            canvas.drawArc(0f, 0f, size.toFloat(), size.toFloat(), startAngle, sweepAngle, true, paint)

            paint.style = Paint.Style.FILL
            val midAngle = startAngle + sweepAngle / 2f
            val midRad = Math.toRadians(midAngle.toDouble())
            // Emoji sits two-thirds of the way out along the slice's middle angle; for segment 0
            // that is 18° below the horizontal on the right.
            val emojiR = radius * 0.66f
            val ex = cx + (emojiR * cos(midRad)).toFloat()
            val ey = cy + (emojiR * sin(midRad)).toFloat()

            paint.color = Color.WHITE
            paint.textSize = size * 0.085f
            paint.textAlign = Paint.Align.CENTER
            paint.typeface = Typeface.DEFAULT_BOLD
            // Nudged down by 3% of the size because drawText uses y as the baseline, not the glyph
            // center.
            canvas.drawText(typeEmoji[type] ?: "?", ex, ey + size * 0.03f, paint)
        }

        // Center circle
        paint.color = Color.parseColor("#0D0D2B")
        paint.style = Paint.Style.FILL
        // Hub radius and label size are raw pixels, not scaled by density.
        canvas.drawCircle(cx, cy, 44f, paint)
        paint.color = Color.WHITE
        paint.textSize = 24f
        canvas.drawText("77", cx, cy + 8f, paint)

        val iv = ImageView(this)
        iv.setImageBitmap(bmp)
        val lp = FrameLayout.LayoutParams(size, size)
        lp.gravity = Gravity.CENTER
        wheelContainer.addView(iv, lp)
    }

    // ═══════════════ PICK AMONG MULTIPLE INDICES ═══════════════
    private fun randomWeightedSegment(filter: (String) -> Boolean): Int {
        // Picks uniformly among the indices whose type passes the filter, so a type with four
        // segments is no likelier per index than one with two; with no match any index is
        // returned.
        val valid = (wheelSegments.indices).filter { filter(wheelSegments[it]) }
        if (valid.isEmpty()) return Random.nextInt(wheelSegments.size)
        return valid[Random.nextInt(valid.size)]
    }

    // ═══════════════ getSegmentUnderPointer ═══════════════
    // يحسب النوع تحت المؤشر بعد دوران degrees
    // المؤشر ثابت عند الـ top (زاوية -90° أو 270°)
    private fun segmentUnderPointer(rotation: Float): String {
        // Empty list gives "bang" instead of dividing by zero.
        if (wheelSegments.isEmpty()) return "bang"
        val sweepAngle = 360f / wheelSegments.size

        // المؤشر عند زاوية -90° (أعلى) = 270° في حسابات rotation
        var angleUnderPointer = (270f - (rotation % 360f + 360f) % 360f + 360f) % 360f
        // angleUnderPointer الآن: زاوية العجلة الأصلية (قبل rotation) عند نقطة المؤشر
        var idx = (angleUnderPointer / sweepAngle).toInt()
        // Guards the case where float rounding lands exactly on 360°, which would index one past
        // the end.
        if (idx >= wheelSegments.size) idx = wheelSegments.size - 1
        return wheelSegments[idx]
    }

    // موضع المؤشر: خارج العجلة فوقها تماماً
    private fun positionPointer() {
        // Deferred so the pointer's own height is known; does nothing until drawWheel has set
        // wheelSize.
        wheelFrame.post {
            if (wheelSize <= 0) return@post
            // العجلة ممركزة في wheelFrame، حافتها العلوية عند offset = (fh - wheelSize)/2 تقريباً
            val frameH = wheelFrame.height
            val wheelTop = (frameH - wheelSize) / 2f
            val lp = ivPointer.layoutParams as FrameLayout.LayoutParams
            lp.gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
            // Puts the pointer's bottom edge at the wheel's top: frame 1200, wheel 1014 gives top
            // 93, and a 60 px pointer gets a 33 px margin.
            lp.topMargin = (wheelTop - ivPointer.height).toInt()   // افصله كاملاً فوق العجلة
            ivPointer.layoutParams = lp
        }
    }

    // ═══════════════ SETUP CONTROLS ═══════════════

    private fun setupControls() {
        // Each arrow moves one stake step and stops at the ends; presses during a spin are
        // ignored.
        btnLeft.setOnClickListener {
            if (betIndex > 0 && !spinning) {
                betIndex--
                currentBet = betLevels[betIndex]
                tvBet.text = "$currentBet"
            }
        }
        btnRight.setOnClickListener {
            if (betIndex < betLevels.size - 1 && !spinning) {
                betIndex++
                currentBet = betLevels[betIndex]
                tvBet.text = "$currentBet"
            }
        }
        btnBang.setOnClickListener { addBet("bang") }
        btnChoice.setOnClickListener { addBet("choice") }
        btn77.setOnClickListener { addBet("77") }
    }

    /**
     * Adds currentBet to one type's stake after two checks: the new total must fit the balance,
     * and a third type is refused once two are active.
     */
    private fun addBet(type: String) {
        if (spinning) return
        val current = bangBet + choiceBet + seventySevenBet
        // With 1000 coins, 600 already staked and a 500 step, 1100 exceeds 1000 and the tap is
        // refused.
        if (userCoins < current + currentBet) {
            showEffect(L10n.t("رصيد غير كافٍ!")); return
        }
        // Adding more to a type already chosen is still allowed; only a new third type is blocked.
        if (activeTypes.size >= 2 && !activeTypes.contains(type)) {
            showEffect(L10n.t("حد أقصى نوعان!")); return
        }
        activeTypes.add(type)
        GameSoundManager.bet()
        when (type) {
            "bang" -> bangBet += currentBet
            "choice" -> choiceBet += currentBet
            "77" -> seventySevenBet += currentBet
        }
        updateCoinDisplay()
        updateTypeDisplays()
    }

    /**
     * Shows "=amount" beside each staked type and dims the buttons of types that can no longer be
     * added; with nothing staked all three stay fully visible.
     */
    private fun updateTypeDisplays() {
        tvBangBet.text = if (bangBet > 0) "=$bangBet" else ""
        tvChoiceBet.text = if (choiceBet > 0) "=$choiceBet" else ""
        tv77Bet.text = if (seventySevenBet > 0) "=$seventySevenBet" else ""
        btnBang.alpha = if (activeTypes.contains("bang") || activeTypes.isEmpty()) 1f else 0.3f
        btnChoice.alpha = if (activeTypes.contains("choice") || activeTypes.isEmpty()) 1f else 0.3f
        btn77.alpha = if (activeTypes.contains("77") || activeTypes.isEmpty()) 1f else 0.3f
        val total = bangBet + choiceBet + seventySevenBet
        tvTotalBet.text = L10n.t("الإجمالي: %d", total) }

    // ═══════════════ TIMER ═══════════════

    private fun startTimer() {
        // Cancels any running countdown first so restarting never leaves two timers calling
        // spinWheel.
        countdownTimer?.cancel()
        // 15 s total with a tick per second; when it ends the round starts on its own, with no
        // button needed.
        countdownTimer = object : CountDownTimer(15000, 1000) {
            override fun onTick(ms: Long) {
                // ms / 1000 rounds down, so 2999 ms left shows "2s".
                val s = ms / 1000; tvTimer.text = "${s}s"
                tvTimer.setTextColor(if (s <= 3) Color.RED else Color.WHITE)
            }

            override fun onFinish() { tvTimer.text = "0s"; spinWheel() }
        }.start()
    }

    // ═══════════════ OUTCOME-FIRST ROUND ═══════════════
    private fun activeRoundBets(): List<GameEconomyApi.RoundBet> {
        // Lists only nonzero stakes, each with the factor 2.0 or 8.0 that evaluateResult also
        // shows as x2 or x8 on a win.
        val list = mutableListOf<GameEconomyApi.RoundBet>()
        if (bangBet > 0) list.add(GameEconomyApi.RoundBet("bang", bangBet, 2.0))
        if (choiceBet > 0) list.add(GameEconomyApi.RoundBet("choice", choiceBet, 2.0))
        if (seventySevenBet > 0) list.add(GameEconomyApi.RoundBet("77", seventySevenBet, 8.0))
        return list
    }

    /**
     * Reads the round's "wins" list, keeps entries whose "won" is exactly true, and returns the
     * key of the one with the highest payout; missing payouts count as 0, and a missing list or
     * key falls back to winningKey.
     */
    private fun bestWinningKey(r: GameEconomyApi.Round): String? {
        val wins = (r.result?.get("wins") as? List<*>)
                ?.filterIsInstance<Map<*, *>>()
                ?.filter { it["won"] == true } ?: emptyList()
        if (wins.isEmpty()) return r.winningKey   // لا فائز — الحسم عبر winningKey
        // الأعلى ربحاً يفوز، أول الفائزين عند التعادل.
        var best = wins[0]
        var bestPayout = ((best["payout"] as? Number)?.toLong()) ?: 0L
        for (w in wins.drop(1)) {
            val payout = (w["payout"] as? Number)?.toLong() ?: 0L
            // Strict less-than keeps the earlier entry on a tie, so payouts 800, 800 pick the
            // first.
            if (bestPayout < payout) { best = w; bestPayout = payout }
        }
        return (best["key"] as? String) ?: r.winningKey
    }

    // قطعة عشوائية من قطع المفتاح الفائز
    private fun wheelIndexForKey(key: String?): Int {
        // A known key picks one of that type's segments at random, so the landing spot varies
        // among equal segments.
        if (key != null) {
            val matches = wheelSegments.indices.filter { wheelSegments[it] == key }
            if (matches.isNotEmpty()) return matches[Random.nextInt(matches.size)]
        }
        // بلا مفتاح: قطعة لم يُراهَن عليها، وإلا عشوائي
        val neutral = wheelSegments.indices.filter { i ->
            when (wheelSegments[i]) { "choice" -> choiceBet == 0L; "77" -> seventySevenBet == 0L; "bang" -> bangBet == 0L; else -> true }
        }
        return if (neutral.isNotEmpty()) neutral[Random.nextInt(neutral.size)] else Random.nextInt(wheelSegments.size)
    }

    /**
     * Spins six full turns plus the angle that brings the center of winIndex under the top
     * pointer, then hands the pointer reading to evaluateResult.
     */
    private fun animateWheel(winIndex: Int, r: GameEconomyApi.Round) {
        val sweepAngle = 360f / wheelSegments.size
        // For segment 3 of ten, its center is 3·36+18 = 126°, and (270 − 126 + 360) % 360 = 144°.
        val targetAngle = (270f - (winIndex * sweepAngle + sweepAngle / 2f) + 360f) % 360f
        val totalSpin = 2160f + targetAngle

        // The spin starts from the current rotation, so rotation keeps growing across rounds
        // instead of resetting to zero; the part turn already made is taken off so it stops on the target.
        val currentAngle = wheelContainer.rotation
        // From 500° the end is 500 + 2304 − 140 = 2664°, and 2664 % 360 = 144°, the same target as
        // from zero.
        wheelAnimator = ValueAnimator.ofFloat(currentAngle, currentAngle + totalSpin - currentAngle % 360f).apply {
            duration = 4000
            interpolator = AccelerateDecelerateInterpolator()
            addUpdateListener { anim -> wheelContainer.rotation = anim.animatedValue as Float
            }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(a: Animator) {
                    // The result type is read back from the final rotation; for 144°
                    // segmentUnderPointer gives (270 − 144) / 36 = index 3, the index chosen for
                    // the winning key.
                    evaluateResult(segmentUnderPointer(wheelContainer.rotation), r)
                }
            })
            start()
        }
        GameSoundManager.spin()
    }

    // ═══════════════ SPIN ═══════════════

    private fun spinWheel() {
        // An empty round doesn't call the server; it shows a hint and restarts the countdown.
        val totalBet = bangBet + choiceBet + seventySevenBet
        if (totalBet <= 0) { showEffect(L10n.t("ضع رهان أولاً!")); resetGame(); return }
        // Set before the server call so bets can't change while the round is in flight.
        spinning = true

        // جولة على الخادم
        GameEconomyApi.roundMulti(
            if (userId.isNotEmpty()) userId else null,
            if (userId.isEmpty()) displayId else null,
            "lucky77", activeRoundBets()
        ) { r ->
            runOnUiThread {
                // The reply can arrive after the screen closes, so it is dropped then.
                if (isFinishing || isDestroyed) return@runOnUiThread
                // An uncommitted round clears the stakes and starts a new countdown without
                // spinning.
                if (!r.committed) {
                    showEffect(L10n.t("لا رصيد!")); GameSoundManager.lose(); resetGame(); return@runOnUiThread
                }
                val winKey = bestWinningKey(r)
                animateWheel(wheelIndexForKey(winKey), r)
            }
        }
    }

    /**
     * Applies the round's numbers: profit, history, and balance, preferring coinsAfter when the
     * round provides it, then shows a win or loss effect and schedules the next countdown in 2 s.
     */
    private fun evaluateResult(result: String, r: GameEconomyApi.Round) {
        // Stake 500 with payout 4000 adds 3500; a loss with stake 500 adds −500.
        sessionProfit += r.payout - r.bet
        // Win or loss in the history follows payout, while the shown type comes from the pointer
        // reading.
        recordResult(result, r.payout > 0)
        updateProfitDisplay()
        // Without coinsAfter the balance is rebuilt locally: 1000 − 500 + 4000 = 4500.
        userCoins = r.coinsAfter ?: (userCoins - r.bet + r.payout)  // الرصيد الرسمي من الجولة إن وُجد
        // امسح الرهانات قبل العرض
        resetBets()
        updateCoinDisplay()

        if (r.payout > 0) {
            // The shown multiplier depends only on the landed type, 8 for "77" and 2 otherwise.
            val stars = if (result == "77") 8 else 2
            val emoji = when (result) {
                "bang" -> bangEmojis.random(); "choice" -> choiceEmojis.random(); "77" -> seventySevenEmojis.random()
                else -> "🎉"
            }
            GameSoundManager.win()
            showEffect("$emoji x$stars! +${r.payout}")
            playWinAnimation(result)
        } else {
            GameSoundManager.lose()
            showEffect(L10n.t("😢 خسرت!"))
            wheelShake()
        }
        // resetGame also clears spinning and restarts the countdown, so this delay sets the pause
        // between rounds.
        handler.postDelayed({ resetGame() }, 2000)
    }

    /**
     * Briefly scales the wheel up 15% with overshoot and back, while particles play for the
     * winning type.
     */
    private fun playWinAnimation(type: String) {
        wheelContainer.animate().scaleX(1.15f).scaleY(1.15f).setDuration(200)
            .setInterpolator(OvershootInterpolator()).withEndAction {
                wheelContainer.animate().scaleX(1f).scaleY(1f).setDuration(200).start()
            }.start()
        playParticles(type)
    }

    /**
     * Five chained 30 ms moves of the wheel's x, each started when the previous one ends, ending
     * with x set to 0.
     */
    private fun wheelShake() {
        val shift = 8f
        wheelContainer.animate().x(wheelContainer.x + shift).setDuration(30).withEndAction {
            wheelContainer.animate().x(wheelContainer.x - shift * 2).setDuration(30).withEndAction {
                wheelContainer.animate().x(wheelContainer.x + shift * 1.25f).setDuration(30).withEndAction {
                    wheelContainer.animate().x(wheelContainer.x - shift * 0.5f).setDuration(30).withEndAction {
                        wheelContainer.animate().x(0f).setDuration(30).start()
                    }.start()
                }.start()
            }.start()
        }.start()
    }

    /**
     * Adds 30 emoji views to the content root, each starting at the bottom at a random x 50 px in
     * from either edge, rising to y 50–400 while drifting ±100 px, fading and shrinking over
     * 0.8–1.8 s.
     */
    private fun playParticles(type: String) {
        val root = window.decorView.findViewById<FrameLayout>(android.R.id.content) ?: return
        val emojis = when (type) {
            "bang" -> arrayOf("💥", "🔥", "💣", "⚡", "✨")
            "choice" -> arrayOf("🥒", "🟢", "🎯", "✨", "💫")
            "77" -> arrayOf("💎", "👑", "⭐", "7️⃣", "✨", "💰", "🤑")
            else -> arrayOf("✨", "⭐", "🎉")
        }
        repeat(30) {
            val tv = TextView(this); tv.text = emojis.random()
            tv.textSize = Random.nextInt(20, 40).toFloat()
            val startX = Random.nextInt(50, resources.displayMetrics.widthPixels - 50).toFloat()
            tv.x = startX; tv.y = resources.displayMetrics.heightPixels.toFloat()
            root.addView(tv)
            tv.animate()
                .y(Random.nextInt(50, 400).toFloat())
                .x(startX + Random.nextFloat() * 200 - 100)
                .alpha(0f).scaleX(0.1f).scaleY(0.1f)
                .setDuration(Random.nextLong(800, 1800))
                .setInterpolator(AccelerateDecelerateInterpolator()).withEndAction {
                    // Each particle removes itself when its animation ends, so none stay in the
                    // layout.
                    try {
                        if (tv.parent != null) root.removeView(tv)
                    } catch (_: Exception) {}
                }.start()
        }
    }

    /**
     * Appends the result, keeps the newest 20, then rebuilds every chip from the list: green text
     * for a win, red for a loss.
     */
    private fun recordResult(type: String, won: Boolean) {
        historyResults.add(Pair(type, won))
        while (historyResults.size > 20) historyResults.removeAt(0)
        val typeEmoji = mapOf("bang" to "🍆", "choice" to "🥒", "77" to "💎")
        llHistory.removeAllViews()
        for ((t, w) in historyResults) {
            val tv = TextView(this); tv.text = typeEmoji[t] ?: "❓"
            tv.textSize = 16f
            tv.setTextColor(if (w) Color.parseColor("#66FF66") else Color.parseColor("#FF6666"))
            tv.setBackgroundResource(R.drawable.bg_history_chip); tv.setPadding(12, 2, 12, 2)
            val lp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            lp.setMargins(4, 0, 4, 0)
            llHistory.addView(tv, lp)
        }
        // Posted so the scroll runs after the new chips are laid out, keeping the newest result
        // visible at the right.
        historyScroll.post { historyScroll.fullScroll(View.FOCUS_RIGHT) }
    }

    /**
     * A plus sign appears only above zero; zero shows without a sign but in the green color.
     */
    private fun updateProfitDisplay() {
        val sign = if (sessionProfit > 0) "+" else ""
        tvProfit.text = "📊 $sign$sessionProfit"
        tvProfit.setTextColor(if (sessionProfit >= 0) Color.parseColor("#66FF66") else Color.parseColor("#FF6666"))
        tvProfit.animate().scaleX(1.2f).scaleY(1.2f).setDuration(120).withEndAction {
            tvProfit.animate().scaleX(1f).scaleY(1f).setDuration(150).start()
        }.start()
    }

    /**
     * Zeroes all three stakes and the active types, so any type can be picked again.
     */
    private fun resetBets() {
        bangBet = 0; choiceBet = 0; seventySevenBet = 0
        activeTypes.clear(); updateTypeDisplays()
    }

    /**
     * Ends the spin state and starts a fresh 15 s countdown; used after empty, rejected and
     * finished rounds.
     */
    private fun resetGame() {
        spinning = false
        resetBets(); updateCoinDisplay(); startTimer()
    }

    /**
     * Pops the text in over 200 ms, holds it for 1.5 s through the handler, then fades it out over
     * 300 ms and hides it.
     */
    private fun showEffect(text: String) {
        tvResult.text = text; tvResult.visibility = View.VISIBLE
        tvResult.alpha = 0f; tvResult.scaleX = 0.5f; tvResult.scaleY = 0.5f
        tvResult.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(200)
            .setInterpolator(OvershootInterpolator()).withEndAction {
                handler.postDelayed({
                    tvResult.animate().alpha(0f).setDuration(300).withEndAction {
                        tvResult.visibility = View.GONE
                    }.start()
                }, 1500)
            }.start()
    }

    /**
     * Registers English texts for the Arabic keys passed to L10n.t in this class; it runs once,
     * when the class is first initialized.
     */
    companion object {
        init { L10n.register(mapOf(
        "رصيد غير كافٍ!" to "Not enough coins!",
            "حد أقصى نوعان!" to "Max 2 types!",
            "الإجمالي: %d" to "Total: %d",
            "لا رصيد!" to "No Coins!",
            "ضع رهان أولاً!" to "Place a bet first!",
            "😢 خسرت!" to "😢 Lost!"
        )) }
    }
}
