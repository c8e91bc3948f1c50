/*
 * Runs a coin game where the player picks one of the options a subclass supplies, at a bet chosen
 * from a fixed ladder. onCreate reads the player ids from the launching intent, loads the balance
 * and builds one button per option. A tap is checked against the local balance and sent to
 * GameEconomyApi.round. The result callback updates the balance and the message on the UI thread.
 * The busy flag lets only one round be pending at a time.
 */
package com.valmerix.app

import android.graphics.Color
import android.os.Bundle
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.valmerix.app.rv.GameEconomyApi

/**
 * Base class for pick-based coin games.
 */
abstract class BasePickGameActivity : AppCompatActivity() {

    private var roomId  = ""
    private var displayId  = ""
    private var userId   = ""
    private var userCoins  = 0L
    /**
     * Starts at betLevels[0] so that it matches betIndex 0; the bet buttons keep the two in step.
     */
    private var currentBet = 100L
    /**
     * Set while a round request is pending and cleared in every callback path, so taps in the
     * meantime are ignored.
     */
    private var busy       = false
    private var betIndex = 0

    private lateinit var tvCoins:   TextView
    private lateinit var tvResult:  TextView
    private lateinit var tvBet:     TextView
    private lateinit var tvTitle:   TextView
    private lateinit var optionsContainer: LinearLayout

    private val betLevels = longArrayOf(100, 200, 500, 1000, 2000, 5000, 10000)

    // ── Abstract methods for subclasses ─────────────────────────
    abstract fun gameTitle(): String
    abstract fun gameEmoji(): String
    abstract fun gameKey(): String
    abstract fun getOptions(): List<Option>

    /**
     * The multiplier is shown on the button and sent to the server as the round's multiplier.
     */
    data class Option(val label: String, val emoji: String, val multiplier: Long, val color: Int, val weight: Int)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra becomes an empty string; loadCoins and pickOption use an empty userId to
        // fall back to displayId.
        roomId  = intent.getStringExtra("roomId")  ?: ""
        displayId  = intent.getStringExtra("displayId")  ?: ""
        userId   = intent.getStringExtra("userId")   ?: ""

        setContentView(R.layout.activity_pick_game)
        GameUi.polish(this)
        GameSoundManager.attachIfPresent(this)

        tvCoins   = findViewById(R.id.tvCoins)
        tvTitle   = findViewById(R.id.tvTitle)
        tvResult  = findViewById(R.id.tvResult)
        tvBet     = findViewById(R.id.tvBet)
        optionsContainer = findViewById(R.id.optionsContainer)
        val btnUp   = findViewById<ImageButton>(R.id.btnBetUp)
        val btnDown = findViewById<ImageButton>(R.id.btnBetDown)

        tvTitle.text = "${gameEmoji()} ${gameTitle()}"

        loadCoins()

        btnUp.setOnClickListener {
            // Each press moves one step along betLevels and stops at either end, so the bet always
            // stays one of the listed levels.
            if (betIndex < betLevels.size - 1) { betIndex++; currentBet = betLevels[betIndex]; tvBet.text = "$currentBet"; GameSoundManager.click() }
        }
        btnDown.setOnClickListener {
            if (betIndex > 0) { betIndex--; currentBet = betLevels[betIndex]; tvBet.text = "$currentBet"; GameSoundManager.click() }
        }

        buildOptions()
    }

    private fun buildOptions() {
        val options = getOptions()
        val cols = options.size
        // The screen width, less 32 px and a 10 px gap between each pair of buttons, is split
        // evenly; for example, 1080 px with 3 options gives (1080 - 32 - 20) / 3 = 342 px per
        // button.
        val btnWidth = ((resources.displayMetrics.widthPixels - 32f - (cols - 1) * 10f) / cols).toInt()
        for ((i, opt) in options.withIndex()) {
            val btn = Button(this).apply {
                text = "${opt.emoji}\n${opt.label}\n${opt.multiplier}x"
                setTextColor(0xFFFFFFFF.toInt())
                textSize = 11f
                setLines(3)
                gravity = android.view.Gravity.CENTER
                setBackgroundColor(opt.color)
                isAllCaps = false
                layoutParams = LinearLayout.LayoutParams(btnWidth, 110).apply {
                    marginStart = if (i > 0) 5 else 0
                    marginEnd = if (i < cols - 1) 5 else 0
                }
            }
            // Each click handler gets its option's position, which pickOption then looks up in a
            // fresh getOptions() list.
            val idx = i
            btn.setOnClickListener { pickOption(idx) }
            optionsContainer.addView(btn)
        }
    }

    private fun pickOption(index: Int) {
        if (busy) return
        // This local check saves a server call, but the server's committed flag still decides
        // whether the bet went through.
        if (userCoins < currentBet) { tvResult.text = L10n.t("❌ رصيد غير كافٍ!"); tvResult.setTextColor(Color.parseColor("#EF4444")); return }
        val options = getOptions()
        if (index !in options.indices) return

        busy = true
        GameSoundManager.bet()

        // The uid is sent when one is known; otherwise the displayId is sent, so only one id is
        // ever set.
        GameEconomyApi.round(
            uid = userId.ifEmpty { null },
            displayId = if (userId.isEmpty()) displayId else null,
            game = gameKey(),
            bet = currentBet,
            multiplier = options[index].multiplier.toDouble()
        ) { r ->
            runOnUiThread {
                val chosen = options[index]
                if (!r.committed) {
                    tvResult.text = L10n.t("❌ رصيد غير كافٍ!")
                    tvResult.setTextColor(Color.parseColor("#EF4444")); busy = false; return@runOnUiThread
                }
                // The server balance is preferred; without it the balance is worked out locally,
                // for example 1000 - 100 + 300 = 1200.
                userCoins = r.coinsAfter ?: (userCoins - r.bet + r.payout)
                updateCoins()

                if (r.won && r.payout > 0) {
                    GameSoundManager.win()
                    tvResult.text = L10n.t("🎉 فوز! %s +%s", chosen.emoji, formatNum(r.payout))
                    tvResult.setTextColor(Color.parseColor("#10B981"))
                } else {
                    GameSoundManager.lose()
                    // A loss shows the emoji of the next option in the list, wrapping round, so a
                    // pick of index 2 out of 3 shows option 0.
                    val other = if (options.size > 1) options[(index + 1) % options.size] else chosen
                    tvResult.text = L10n.t("❌ خسارة! كانت %s", other.emoji)
                    tvResult.setTextColor(Color.parseColor("#EF4444"))
                }
                busy = false
            }
        }
    }

    private fun loadCoins() {
        if (userId.isNotEmpty()) {
            // The coin callback sets userCoins directly and moves only the text update onto the UI
            // thread.
            FishingCoinManager.getCoinsByUid(userId) { coins ->
                userCoins = coins; runOnUiThread { updateCoins() }
            }
        } else FishingCoinManager.getCoins(displayId) { coins ->
            userCoins = coins; runOnUiThread { updateCoins() }
        }
    }

    private fun updateCoins() { tvCoins.text = formatNum(userCoins) }
    private fun formatNum(n: Long): String {
        // Values are shortened to one decimal, for example 1_500_000 becomes "1.5M", 2500 becomes
        // "2.5K" and 999 stays "999".
        return when { n >= 1_000_000 -> "%.1fM".format(n / 1_000_000.0); n >= 1_000 -> "%.1fK".format(n / 1_000.0); else -> n.toString() }
    }

    companion object {
        /**
         * This runs when the class is first loaded, before any instance exists, so the English
         * texts are registered before any L10n.t call here.
         */
        init {
            L10n.register(mapOf(
                "❌ رصيد غير كافٍ!" to "❌ Not enough coins!",
                "🎉 فوز! %s +%s" to "🎉 WIN! %s +%s",
                "❌ خسارة! كانت %s" to "❌ LOST! It was %s"
            ))
        }
    }
}
