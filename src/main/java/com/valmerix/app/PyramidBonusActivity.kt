/*
 * Plays a bonus-round screen whose outcome is fixed before any animation starts: the win flag,
 * payout and multiplier come from the launching intent. Four zones pop in, then a highlight steps
 * round them on the main-thread handler, slowing down until it stops on the zone chosen from the
 * multiplier. The result text and a win or lose sound follow, and the activity closes itself 2.5 s
 * later. The state string marks each phase, and the cycling runnable stops once it reads
 * RETURN_TO_GAME.
 */
package com.valmerix.app

import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import kotlin.random.Random

class PyramidBonusActivity : AppCompatActivity() {

    private var roomId = ""
    private var displayId = ""
    private var userId = ""
    /**
     * Intent extras fill these in onCreate: bet defaults to 100, payout to 0, won to false and
     * multiplier to 8 when the extra is absent.
     */
    private var bet = 0L
    private var bonusPayout = 0L
    private var bonusWon = false
    private var bonusMultiplier = 8

    private val handler = Handler(Looper.getMainLooper())
    /**
     * The only readers are the cycling runnable, which quits on RETURN_TO_GAME; the other values
     * just record progress.
     */
    private var state = "NORMAL" // NORMAL, BONUS_START, BONUS_SELECTING, BONUS_RESULT, RETURN_TO_GAME

    private lateinit var tvBonusResult: TextView
    private lateinit var tvBonusInfo: TextView
    private lateinit var tvBonusTitle: TextView
    private lateinit var tvBonusBet: TextView
    private lateinit var tvPointer: TextView

    private lateinit var zone1: FrameLayout
    private lateinit var zone2: FrameLayout
    private lateinit var zone3: FrameLayout
    private lateinit var zone4: FrameLayout

    private lateinit var tvZone1: TextView
    private lateinit var tvZone2: TextView
    private lateinit var tvZone3: TextView
    private lateinit var tvZone4: TextView

    /**
     * Lazy, so these lists must not be touched before onCreate has assigned all eight lateinit
     * views.
     */
    private val zones by lazy { listOf(zone1, zone2, zone3, zone4) }
    private val tvZones by lazy { listOf(tvZone1, tvZone2, tvZone3, tvZone4) }

    // Original colors
    private val zoneOriginalColors = intArrayOf(
        Color.parseColor("#CC2222"),
        Color.parseColor("#228822"),
        Color.parseColor("#2244AA"),
        Color.parseColor("#7722AA")
    )
    // Glow colors (bright versions)
    private val zoneGlowColors = intArrayOf(
        Color.parseColor("#FF4444"),
        Color.parseColor("#44FF44"),
        Color.parseColor("#4488FF"),
        Color.parseColor("#CC66FF")
    )

    /**
     * Indexed like zones: a win with multiplier 15 lands on index 3, which maps to 15 here.
     */
    private val zoneMultipliers = intArrayOf(2, 4, 8, 15)
    private val zoneEmojis = arrayOf("💰", "💎", "👑", "🔺")

    /**
     * currentIndex is the next zone to highlight; totalTicks counts highlights in the current
     * spin; selectedZone is where the spin must stop, and currentDelay is the gap before the next
     * tick.
     */
    private var currentIndex = 0
    private var totalTicks = 0
    private var selectedZone = -1
    private var currentDelay = 60L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        roomId = intent.getStringExtra("roomId") ?: ""
        displayId = intent.getStringExtra("displayId") ?: ""
        userId = intent.getStringExtra("userId") ?: ""
        bet = intent.getLongExtra("bet", 100L)
        bonusPayout = intent.getLongExtra("payout", 0L)
        bonusWon = intent.getBooleanExtra("won", false)
        bonusMultiplier = intent.getIntExtra("multiplier", 8)

        setContentView(R.layout.activity_pyramid_bonus)
        GameUi.polish(this)
        GameSoundManager.attachIfPresent(this)

        tvBonusResult = findViewById(R.id.tvWinLine)
        tvBonusInfo = findViewById(R.id.tvBonusInfo)
        tvBonusTitle = findViewById(R.id.tvBonusTitle)
        tvBonusBet = findViewById(R.id.tvBonusBet)
        tvPointer = findViewById(R.id.tvPointer)

        zone1 = findViewById(R.id.zone1)
        zone2 = findViewById(R.id.zone2)
        zone3 = findViewById(R.id.zone3)
        zone4 = findViewById(R.id.zone4)

        tvZone1 = findViewById(R.id.tvZone1)
        tvZone2 = findViewById(R.id.tvZone2)
        tvZone3 = findViewById(R.id.tvZone3)
        tvZone4 = findViewById(R.id.tvZone4)

        tvBonusBet.text = L10n.t("الرهان: %d", bet)

        startBonus()
    }

    /**
     * Hides and shrinks all zones, pops them in with staggers of 0, 150, 300 and 450 ms, each
     * lasting 300 ms. The last one finishes at 750 ms, just before the 800 ms spin start.
     */
    private fun startBonus() {
        state = "BONUS_START"
        tvBonusInfo.text = L10n.t("🎯 جارٍ الاختيار...")

        // Initial zone appearance — all hidden
        for (z in zones) {
            z.alpha = 0f
            z.scaleX = 0.3f
            z.scaleY = 0.3f
        }

        // Animate zones popping in one by one
        zones.forEachIndexed { i, z ->
            z.animate().alpha(1f).scaleX(1f).scaleY(1f)
                .setDuration(300)
                .setStartDelay(i * 150L)
                .setInterpolator(OvershootInterpolator())
                .start()
        }

        handler.postDelayed({
            // The landing zone follows the multiplier band: 15 and up gives 3, 8–14 gives 2, 4–7
            // gives 1, lower gives 0. A loss or a non-positive payout picks any zone at random.
            val targetIndex = when {
                !bonusWon || bonusPayout <= 0 -> Random.nextInt(4)
                bonusMultiplier >= 15 -> 3
                bonusMultiplier >= 8 -> 2
                bonusMultiplier >= 4 -> 1
                else -> 0
            }
            selectedZone = targetIndex
            state = "BONUS_SELECTING"
            totalTicks = 0
            currentDelay = 60L
            startCycling()
        }, 800L)
    }

    /**
     * Schedules a self-reposting runnable that highlights one zone per tick, then stretches the
     * delay over the last six ticks and calls finishCycle.
     */
    private fun startCycling() {
        // Number of ticks before it starts slowing down
        // Randomized between 25 and 39 ticks
        val baseStart = 25 + Random.nextInt(12)
        // Extra ticks (0 to 3) so the last highlighted zone is selectedZone
        val slowDownStart = baseStart + (((selectedZone - (currentIndex + baseStart + 5)) % 4) + 4) % 4
        // Total ticks before stopping (slowDownStart + 6 deceleration ticks)
        val stopAfter = slowDownStart + 6

        val runnable = object : Runnable {
            override fun run() {
                // Stops the chain if the exit step has already run.
                if (state == "RETURN_TO_GAME") return

                highlightOnly(currentIndex)

                // Pointer bounce
                tvPointer.animate().scaleX(1.3f).scaleY(1.3f).setDuration(50)
                    .withEndAction {
                        tvPointer.animate().scaleX(1f).scaleY(1f).setDuration(50).start()
                    }
                    .start()

                currentIndex = (currentIndex + 1) % 4
                totalTicks++

                // Smooth but natural deceleration curve
                if (totalTicks >= slowDownStart) {
                    val decelTicks = totalTicks - slowDownStart
                    currentDelay += 50L + decelTicks * 20L
                }

                // The check comes after the increment, so exactly stopAfter zones are highlighted
                // before the result shows.
                if (totalTicks >= stopAfter) {
                    finishCycle()
                } else {
                    handler.postDelayed(this, currentDelay)
                }
            }
        }
        handler.post(runnable)
    }

    /**
     * Exactly one zone is bright, full size plus 10% and uses large text; the rest dim to 40%,
     * shrink to 90% and take their base tint.
     */
    private fun highlightOnly(activeIdx: Int) {
        zones.forEachIndexed { i, z ->
            if (i == activeIdx) {
                // Glow highlight — bright color, full opacity
                z.alpha = 1f
                z.background.setTint(zoneGlowColors[i])
                z.animate().scaleX(1.1f).scaleY(1.1f)
                    .setDuration(80)
                    .setInterpolator(AccelerateDecelerateInterpolator())
                    .start()
                tvZones[i].textSize = 22f
            } else {
                // Dim back to original
                z.alpha = 0.4f
                z.background.setTint(zoneOriginalColors[i])
                z.animate().scaleX(0.9f).scaleY(0.9f).setDuration(80).start()
                tvZones[i].textSize = 16f
            }
        }
    }

    /**
     * Uses selectedZone rather than currentIndex. currentIndex has already moved one step past the
     * zone shown last.
     */
    private fun finishCycle() {
        state = "BONUS_RESULT"
        val landIndex = selectedZone
        val mult = zoneMultipliers[landIndex]
        val payout = bonusPayout

        // Cancel running zone animations first
        zones.forEachIndexed { i, z ->
            z.animate().cancel()
            if (i == landIndex) {
                // Winner: gold flash + scale up
                z.alpha = 1f
                z.background.setTint(Color.parseColor("#FFD700"))
                z.animate().scaleX(1.2f).scaleY(1.2f).setDuration(300)
                    .setInterpolator(OvershootInterpolator()).start()
                // Reusing the same animator chains a settle back to normal scale when this second
                // animation ends.
                z.animate().setDuration(200)
                    .withEndAction {
                        z.animate().scaleX(1f).scaleY(1f).setDuration(200).start()
                    }.start()
            } else {
                // Losers: fade out + shrink
                z.alpha = 0.2f
                z.animate().scaleX(0.8f).scaleY(0.8f).setDuration(300).start()
            }
        }

        // Show result
        tvBonusResult.text = if (bonusWon && payout > 0) "🎉 +$payout" else L10n.t("😢 لا مكافأة")
        tvBonusResult.visibility = View.VISIBLE
        tvBonusResult.alpha = 0f
        tvBonusResult.scaleX = 0.2f
        tvBonusResult.scaleY = 0.2f
        tvBonusResult.animate().alpha(1f).scaleX(1f).scaleY(1f)
            .setDuration(400).setInterpolator(OvershootInterpolator()).start()

        tvBonusInfo.text = if (bonusWon && payout > 0) L10n.t("%s x%d فوز!", zoneEmojis[landIndex], bonusMultiplier) else L10n.t("حاول مرة أخرى")

        // Pointer pulse
        tvPointer.animate().scaleX(1.6f).scaleY(1.6f).setDuration(300)
            .setInterpolator(OvershootInterpolator()).start()

        // GameSoundManager is called statically here; onCreate only attaches it to this activity.
        if (bonusWon && payout > 0) GameSoundManager.win() else GameSoundManager.lose()

        // Exit after a delay so the result stays visible
        handler.postDelayed({
            state = "RETURN_TO_GAME"
            finish()
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        }, 2500L)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops pending ticks and the delayed exit so nothing runs against a destroyed activity.
        handler.removeCallbacksAndMessages(null)
    }

    companion object {
        /**
         * Runs once when the class is initialized, so the English lookups exist before onCreate
         * first calls L10n.t.
         */
        init {
            L10n.register(mapOf(
                "الرهان: %d" to "Bet: %d",
                "🎯 جارٍ الاختيار..." to "🎯 Choosing...",
                "%s x%d فوز!" to "%s x%d WIN!"
            ))
        }
    }
}
