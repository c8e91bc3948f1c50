/*
 * Runs a 30-second betting mini-game in which emoji fish swim across a play area and tapping them
 * adds points toward a target. A start tap sends the bet to GameEconomyApi.round. Only after the
 * reply commits does the activity set the balance, target and a prebuilt fish pool, then start the
 * timer and spawn loop. The pool is sized so a won round can reach the target and a lost one
 * cannot. The flags starting and gameRunning keep bets and new rounds locked while a request or
 * round is in progress, and endRound clears the shared main-thread handler before scheduling the
 * reset.
 */
package com.valmerix.app

import android.graphics.Color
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
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.valmerix.app.rv.GameEconomyApi
import kotlin.random.Random

class FishingPKActivity : AppCompatActivity() {

    private lateinit var tvCoins: TextView
    private lateinit var tvBetAmount: TextView
    private lateinit var tvTimer: TextView
    private lateinit var tvScore: TextView
    private lateinit var tvResult: TextView
    private lateinit var btnStart: Button
    private lateinit var btnBetUp: ImageButton
    private lateinit var btnBetDown: ImageButton
    private lateinit var gameArea: FrameLayout

    private var roomId = ""
    private var displayId = ""
    /**
     * When userId is non-empty it keys both the coin lookup and the round request; otherwise
     * displayId is used.
     */
    private var userId = ""

    private var userCoins = 0L
    /**
     * The bet buttons keep betIndex within 0..6, and currentBet is always reassigned from
     * betLevels[betIndex] when it moves.
     */
    private var betIndex = 0
    private val betLevels = longArrayOf(100, 200, 500, 1000, 2000, 5000, 10000)
    private var currentBet = betLevels[betIndex]

    private var gameRunning = false
    /**
     * True only between sending the round request and receiving its reply, so a second start tap
     * or a bet change in that gap is ignored.
     */
    private var starting = false
    private var score = 0
    private var timer: CountDownTimer? = null
    /**
     * One main-looper handler carries the spawn ticks, delayed effects and the reset, so removing
     * all of its callbacks cancels every one of them.
     */
    private val handler = Handler(Looper.getMainLooper())

    // Candidate multipliers; the server round decides the outcome.
    private val multipliers = doubleArrayOf(1.5, 2.0, 3.0, 5.0, 8.0, 12.0)
    private var roundWon = false
    private var roundPayout = 0L
    private var roundMultiplier = 2.0
    /**
     * Stays 50 on a lost round and becomes multiplier × 50 on a won one.
     */
    private var targetScore = 50
    private var roundFish: List<FishData> = emptyList()
    /**
     * Position of the next fish in roundFish that spawnFishLoop will release.
     */
    private var spawnIndex = 0

    private val fishTypes = listOf(
        FishData("🐟", 10, 1200, 80),
        FishData("🐠", 20, 1000, 85),
        FishData("🐡", 30, 1400, 90),
        FishData("🦈", 50, 800, 100),
        FishData("🐙", 40, 900, 95),
        FishData("🦀", 15, 1100, 75),
        FishData("🐳", 80, 700, 110),
        FishData("🦑", 60, 850, 105)
    )

    /**
     * speed is the duration in ms of the swim across the screen. size sets both the text size
     * (size/5) and the square view side (size+40 px), so size 80 gives 16sp text in a 120 px view.
     */
    private data class FishData(val emoji: String, val points: Int, val speed: Long, val size: Int)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        roomId = intent.getStringExtra("roomId") ?: ""
        displayId = intent.getStringExtra("displayId") ?: ""
        userId = intent.getStringExtra("userId") ?: ""

        setContentView(R.layout.activity_fishing_pk)
        GameUi.polish(this)
        GameSoundManager.attachIfPresent(this)

        tvCoins = findViewById(R.id.tvCoins)
        tvBetAmount = findViewById(R.id.tvBetAmount)
        tvTimer = findViewById(R.id.tvTimer)
        tvScore = findViewById(R.id.tvScore)
        tvResult = findViewById(R.id.tvResult)
        btnStart = findViewById(R.id.btnStart)
        btnBetUp = findViewById(R.id.btnBetUp)
        btnBetDown = findViewById(R.id.btnBetDown)
        gameArea = findViewById(R.id.gameArea)

        loadCoins()
        setupControls()
    }

    private fun loadCoins() {
        if (userId.isNotEmpty()) {
            // The callback may arrive off the main thread, so only the view update is posted with
            // runOnUiThread.
            FishingCoinManager.getCoinsByUid(userId) { coins -> userCoins = coins; runOnUiThread { updateCoinDisplay() } }
        } else {
            FishingCoinManager.getCoins(displayId) { coins -> userCoins = coins; runOnUiThread { updateCoinDisplay() } }
        }
    }

    private fun updateCoinDisplay() { tvCoins.text = userCoins.toString() }

    private fun setupControls() {
        btnStart.setOnClickListener { startRound() }
        btnBetUp.setOnClickListener {
            // Bets can only change while no request is pending and no round is running.
            if (betIndex < betLevels.size - 1 && !gameRunning && !starting) {
                betIndex++; currentBet = betLevels[betIndex]; tvBetAmount.text = currentBet.toString()
            }
        }
        btnBetDown.setOnClickListener {
            if (betIndex > 0 && !gameRunning && !starting) {
                betIndex--; currentBet = betLevels[betIndex]; tvBetAmount.text = currentBet.toString()
            }
        }
    }

    private fun startRound() {
        if (gameRunning || starting) return
        // A local balance check made before any request; the server reply still decides whether
        // the bet is taken.
        if (userCoins < currentBet) { showEffect(L10n.t("كوينز غير كافية!")); return }
        starting = true
        btnStart.isEnabled = false

        // Server round decides win and payout.
        val candidate = multipliers.random()
        // Exactly one of uid and displayId is passed, and the other is null.
        GameEconomyApi.round(
            if (userId.isNotEmpty()) userId else null,
            if (userId.isEmpty()) displayId else null,
            "fishing_pk",
            currentBet,
            candidate
        ) { r ->
            runOnUiThread {
                starting = false
                btnStart.isEnabled = true
                // An uncommitted reply leaves the balance untouched and starts no round.
                if (!r.committed) {
                    showEffect(L10n.t("لا توجد كوينز!"))
                    return@runOnUiThread
                }
                // Without coinsAfter the balance is recomputed locally, e.g. 1000 coins, bet 200,
                // payout 400 gives 1200.
                userCoins = r.coinsAfter ?: (userCoins - r.bet + r.payout)
                updateCoinDisplay()
                roundWon = r.won && r.payout > 0
                roundPayout = r.payout
                // Uses the server's multiplier when it is numeric, otherwise the locally picked
                // candidate.
                roundMultiplier = (r.result?.get("multiplier") as? Number)?.toDouble() ?: candidate
                // Win → the fish pool adds up to the target;
                // loss → it falls short of the target.
                targetScore = if (roundWon) (roundMultiplier * 50).toInt().coerceAtLeast(1) else 50
                // On a loss the pool totals 40 to 49 against a target of 50, so even catching
                // every fish ends short.
                roundFish = buildFishPool(if (roundWon) targetScore else Random.nextInt(40, 50))
                spawnIndex = 0
                beginRound()
            }
        }
    }

    // Spread a total point pool across pool/8 fish, clamped to 12..30.
    private fun buildFishPool(totalPoints: Int): List<FishData> {
        // A non-positive total yields no fish, and the round then runs out its timer with nothing
        // to catch.
        if (totalPoints <= 0) return emptyList()
        val count = (totalPoints / 8).coerceIn(12, 30)
        val points = IntArray(count) { 1 }
        // Example with a total of 150: count = 150/8 = 18. Each fish starts at 1 point, and the
        // remaining 132 points are added one at a time to random fish, so the pool sums to exactly
        // 150.
        repeat(totalPoints - count) { points[Random.nextInt(count)]++ }
        return points.map { fishTypes.random().copy(points = it) }
    }

    private fun beginRound() {
        gameRunning = true
        score = 0
        tvScore.text = L10n.t("النقاط: %s / %s", 0, targetScore)
        btnStart.visibility = View.GONE
        // Clears views left from the previous round before the water is redrawn.
        gameArea.removeAllViews()
        drawWater()

        // A 30 s countdown with one tick per second. onFinish is the only path that ends a round,
        // so catching every fish early does not end it.
        timer = object : CountDownTimer(30000, 1000) {
            override fun onTick(millis: Long) {
                // Integer division floors the remaining time, and the label turns red once 5 s or
                // less remain.
                val sec = millis / 1000
                tvTimer.text = "${sec}s"
                tvTimer.setTextColor(if (sec <= 5) Color.RED else Color.WHITE)
            }
            override fun onFinish() { tvTimer.text = "0s"; endRound() }
        }.start()

        spawnFishLoop()
    }

    private fun drawWater() {
        // Water background at bottom
        val water = View(this).apply { setBackgroundColor(Color.parseColor("#0A3060")) }
        val screenHeight = resources.displayMetrics.heightPixels
        // The water strip fills the bottom 15% of the screen height, and the wave text sits just
        // above it at a 14% margin.
        val params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (screenHeight * 0.15f).toInt())
        params.gravity = Gravity.BOTTOM
        gameArea.addView(water, params)

        // Water waves text
        val waves = TextView(this).apply {
            text = "〰️〰️〰️〰️〰️〰️〰️〰️〰️〰️"
            textSize = 14f
            setTextColor(Color.parseColor("#1565C0"))
        }
        val waveParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        waveParams.gravity = Gravity.BOTTOM
        waveParams.bottomMargin = (screenHeight * 0.14f).toInt()
        gameArea.addView(waves, waveParams)
    }

    private fun spawnFishLoop() {
        // Each call spawns one fish and schedules the next 400–899 ms later, stopping once the
        // round ends or the pool runs out.
        if (!gameRunning) return
        if (spawnIndex >= roundFish.size) return
        spawnFish(roundFish[spawnIndex++])
        val delay = 400L + Random.nextLong(500)
        handler.postDelayed({ spawnFishLoop() }, delay)
    }

    private fun spawnFish(fish: FishData) {
        val tv = TextView(this).apply {
            text = fish.emoji
            textSize = (fish.size / 5).toFloat()
            gravity = Gravity.CENTER
        }

        val screenWidth = resources.displayMetrics.widthPixels
        val screenHeight = resources.displayMetrics.heightPixels
        val goRight = Random.nextBoolean()
        // Start and end points lie 100 px beyond the screen edges, so fish enter and leave out of
        // view.
        val startX = if (goRight) -100f else (screenWidth + 100f)
        val endX = if (goRight) (screenWidth + 100f) else -100f
        val minY = screenHeight * 0.65f
        val maxY = screenHeight * 0.85f
        // The fish's height is picked at random between 65% and 85% of the screen height.
        val y = minY + Random.nextFloat() * (maxY - minY)

        tv.x = startX
        tv.y = y
        if (!goRight) tv.scaleX = -1f  // Flip to face left

        val params = FrameLayout.LayoutParams(fish.size + 40, fish.size + 40)
        gameArea.addView(tv, params)

        tv.setOnClickListener {
            // Taps after the round has ended add no points.
            if (!gameRunning) return@setOnClickListener
            catchFish(tv, fish)
        }

        tv.animate()
            .x(endX)
            .setDuration(fish.speed)
            .setInterpolator(AccelerateDecelerateInterpolator())
            .withEndAction {
                // An uncaught fish is removed when its swim ends. The parent check avoids removing
                // a view that is no longer attached.
                try { if (tv.parent != null) gameArea.removeView(tv) } catch (_: Exception) {}
            }
            .start()
    }

    private fun catchFish(fish: TextView, data: FishData) {
        // Disabling the view stops further click callbacks, so a second tap during the catch
        // animation adds no points.
        fish.isEnabled = false
        score += data.points
        tvScore.text = L10n.t("النقاط: %s / %s", score, targetScore)

        // Catch animation
        fish.animate().cancel()
        fish.animate().scaleX(1.5f).scaleY(1.5f).alpha(0f).setDuration(200).withEndAction {
            try { if (fish.parent != null) gameArea.removeView(fish) } catch (_: Exception) {}
        }.start()

        // The "+points" label appears 30 px above where the fish was tapped.
        showFloatingText("+${data.points}", fish.x, fish.y - 30f)
    }

    private fun showFloatingText(text: String, x: Float, y: Float) {
        val tv = TextView(this).apply {
            this.text = text
            textSize = 20f
            setTextColor(Color.parseColor("#FFD700"))
            setShadowLayer(4f, 2f, 2f, Color.BLACK)
        }
        tv.x = x; tv.y = y
        gameArea.addView(tv)
        // The label rises 120 px while fading out over 800 ms, then removes itself.
        tv.animate().y(y - 120f).alpha(0f).setDuration(800).withEndAction {
            try { if (tv.parent != null) gameArea.removeView(tv) } catch (_: Exception) {}
        }.start()
    }

    private fun endRound() {
        gameRunning = false
        timer?.cancel()
        // Drops pending spawns and any queued effect callbacks before the result is shown.
        handler.removeCallbacksAndMessages(null)

        if (roundWon) {
            // On a won round the shortfall is filled in. Example: target 150 and score 120 set the
            // score to 150 and show a bonus of +30.
            if (score < targetScore) {
                val fill = targetScore - score
                score = targetScore
                tvScore.text = L10n.t("النقاط: %s / %s", score, targetScore)
                showEffect(L10n.t("🎣 صيد إضافي +%s", fill))
            }
            GameSoundManager.win()
            handler.postDelayed({
                showEffect(L10n.t("🎉 +%s", roundPayout))
            }, 700)
        } else {
            GameSoundManager.lose()
            showEffect(L10n.t("😢 لم تتجاوز الهدف — خسرت!"))
        }

        // After 2.5 s the start button returns and the area is cleared. The bet level is left as
        // it was.
        handler.postDelayed({
            btnStart.visibility = View.VISIBLE
            gameArea.removeAllViews()
            score = 0
            tvScore.text = L10n.t("النقاط: %s / %s", 0, targetScore)
        }, 2500)
    }

    private fun showEffect(text: String) {
        // Pops in over 200 ms with an overshoot, holds for 1.2 s, then fades out over 300 ms and
        // hides.
        tvResult.text = text; tvResult.visibility = View.VISIBLE; tvResult.alpha = 0f
        tvResult.scaleX = 0.5f; tvResult.scaleY = 0.5f
        tvResult.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(200)
            .setInterpolator(OvershootInterpolator()).withEndAction {
                handler.postDelayed({
                    tvResult.animate().alpha(0f).setDuration(300).withEndAction { tvResult.visibility = View.GONE }.start()
                }, 1200)
            }.start()
    }

    /**
     * Cancels the timer and all handler callbacks so that no tick or delayed action touches views
     * after destruction.
     */
    override fun onDestroy() { super.onDestroy(); timer?.cancel(); handler.removeCallbacksAndMessages(null) }

    companion object {
        /**
         * Runs once when the class is initialized and maps each Arabic key passed to L10n.t in
         * this class to its English text.
         */
        init {
            L10n.register(mapOf(
                "النقاط: %s" to "Score: %s",
                "النقاط: %s / %s" to "Score: %s / %s",
                "كوينز غير كافية!" to "Not enough coins!",
                "😢 ما صاديت شي!" to "😢 No catch!",
                "🎣 صيد إضافي +%s" to "🎣 Bonus catch +%s",
                "😢 لم تتجاوز الهدف — خسرت!" to "😢 You didn't reach the target — lost!",
                "🎉 +%s" to "🎉 +%s",
                "لا توجد كوينز!" to "No Coins!"
            ))
        }
    }
}
