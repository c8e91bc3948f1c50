package com.valmerix.app

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.valmerix.app.rv.GameEconomyApi

/**
 * Base class for bet-based games.
 * Provides:
 *  - coins display
 *  - bet system (bet up / bet down buttons)
 *  - server-side escrow of the bet and settlement of the round
 *  - win payout, sounds and small animations
 */
abstract class BaseBetGameActivity : AppCompatActivity() {

    companion object {
        init {
            L10n.register(mapOf(
                "\u274c \u0631\u0635\u064a\u062f \u063a\u064a\u0631 \u0643\u0627\u0641\u064d!" to "\u274c Not enough coins!"
            ))
        }
    }

    // Shared UI
    protected lateinit var tvCoins: TextView
    protected lateinit var tvTitle: TextView
    protected lateinit var tvResult: TextView
    protected lateinit var tvBet: TextView

    // Coins / Bet
    protected var userCoins = 0L          // local mirror of the server balance
    protected var roomId = ""
    protected var displayId = ""          // used for the economy calls when no uid is known
    protected var userId = ""             // authed uid
    protected val betLevels = longArrayOf(100, 200, 500, 1000, 2000, 5000, 10000)
    protected var betIndex = 0
    protected var currentBet = betLevels[0]
    protected var busy = false            // prevents double-tap while a round runs

    protected var pendingOp: String? = null // opId of the round currently escrowed

    // Implemented by each game
    protected abstract fun layoutId(): Int
    protected abstract fun gameTitle(): String
    protected abstract fun gameEmoji(): String
    protected abstract fun gameKey(): String   // game id sent to GameEconomyApi
    protected abstract fun setupGame()         // init the actual game view

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        roomId    = intent.getStringExtra("roomId")    ?: ""
        displayId = intent.getStringExtra("displayId") ?: ""
        userId    = intent.getStringExtra("userId")    ?: ""

        setContentView(layoutId())
        GameUi.polish(this)
        GameSoundManager.attachIfPresent(this)

        tvCoins  = findViewById(R.id.tvCoins)
        tvTitle  = findViewById(R.id.tvTitle)
        tvResult = findViewById(R.id.tvResult)
        tvBet    = findViewById(R.id.tvBet)

        tvTitle.text = "${gameEmoji()} ${gameTitle()}"

        val btnUp   = findViewById<ImageButton>(R.id.btnBetUp)
        val btnDown = findViewById<ImageButton>(R.id.btnBetDown)

        btnUp.setOnClickListener {
            if (betIndex < betLevels.size - 1) {
                betIndex++
                currentBet = betLevels[betIndex]
                tvBet.text = "$currentBet"
                GameSoundManager.click()
            }
        }
        btnDown.setOnClickListener {
            if (betIndex > 0) {
                betIndex--
                currentBet = betLevels[betIndex]
                tvBet.text = "$currentBet"
                GameSoundManager.click()
            }
        }

        loadCoins()

        setupGame()
    }

    /** Reads the live balance for the uid into userCoins and refreshes the display. */
    protected fun loadCoins() {
        if (userId.isNotEmpty()) {
            FishingCoinManager.getCoinsByUid(userId) { coins ->
                userCoins = coins
                runOnUiThread { updateCoins() }
            }
        }
    }

    protected fun updateCoins() {
        tvCoins.text = formatNum(userCoins)
    }

    protected fun formatNum(n: Long) = when {
        n >= 1_000_000 -> "%.1fM".format(n / 1_000_000.0)
        n >= 1_000     -> "%.1fK".format(n / 1_000.0)
        else           -> "$n"
    }

    /**
     * Escrows the current bet through GameEconomyApi (`pendingBet`).
     * If the server does not commit the bet, the insufficient-balance message is
     * shown and no gameplay happens. On commit the opId is kept for [settleRound],
     * the balance is taken from the server's `coinsAfter`, and [callback] runs.
     */
    protected fun gameBet(callback: () -> Unit) {
        if (busy) return
        if (userCoins < currentBet) { tvResult.text = L10n.t("\u274c \u0631\u0635\u064a\u062f \u063a\u064a\u0631 \u0643\u0627\u0641\u064d!"); return }
        busy = true
        GameSoundManager.bet()
        val op = GameEconomyApi.newOpId()
        GameEconomyApi.pendingBet(
            uid = userId.takeIf { it.isNotEmpty() },
            displayId = displayId.takeIf { userId.isEmpty() },
            game = gameKey(), amount = currentBet, opId = op
        ) { r ->
            runOnUiThread {
                if (!r.committed) {                       // server denied the bet
                    tvResult.text = L10n.t("\u274c \u0631\u0635\u064a\u062f \u063a\u064a\u0631 \u0643\u0627\u0641\u064d!"); busy = false; return@runOnUiThread
                }
                pendingOp = op                             // escrow is committed → gameplay may proceed
                userCoins = r.coinsAfter ?: (userCoins - currentBet)   // debit confirmed server-side
                updateCoins(); callback()
            }
        }
    }

    /**
     * Settles the escrowed round server-side (`settle`) with [multiplier].
     * Pass [forceLoss]=true to settle the round as a loss.
     * [onDone] receives the settled round so the UI shows the server payout.
     */
    protected fun settleRound(
        multiplier: Double,
        forceLoss: Boolean = false,
        onDone: (GameEconomyApi.Round) -> Unit = {}
    ) {
        val op = pendingOp ?: run { busy = false; return }
        pendingOp = null
        GameEconomyApi.settle(
            uid = userId.takeIf { it.isNotEmpty() },
            displayId = displayId.takeIf { userId.isEmpty() },
            opId = op, game = gameKey(), multiplier = multiplier, forceLoss = forceLoss
        ) { r ->
            runOnUiThread {
                if (r.committed) { userCoins = r.coinsAfter ?: (userCoins + r.payout); updateCoins() }
                busy = false
                onDone(r)
            }
        }
    }

    // 3D / juice animations
    protected fun setCam(v: View) { v.cameraDistance = resources.displayMetrics.density * 14000f }
    /** Half-flip 0->90 mid(swap content)->0 with 3D perspective feel */
    protected fun flip3D(v: View, half: () -> Unit) {
        setCam(v)
        v.animate().rotationY(90f).setDuration(160).withEndAction {
            half(); v.animate().rotationY(0f).setDuration(160).start()
        }.start()
    }
    /** Landing pop/bounce */
    protected fun pop3D(v: View) {
        setCam(v)
        v.animate().scaleX(1.2f).scaleY(1.2f).setDuration(120).withEndAction {
            v.animate().scaleX(1f).scaleY(1f).setDuration(120).start()
        }.start()
    }
    /** Shake animation */
    protected fun shakeView(v: View) {
        setCam(v)
        v.animate().rotation(-6f).setDuration(40).withEndAction {
            v.animate().rotation(6f).setDuration(40).withEndAction {
                v.animate().rotation(-4f).setDuration(40).withEndAction {
                    v.animate().rotation(0f).setDuration(40).start()
                }.start()
            }.start()
        }.start()
    }
    /** Floating +Coins reward toast rising + fading. */
    protected fun floatReward(text: String) {
        val tv = TextView(this).apply {
            this.text = text; textSize = 22f
            setTextColor(Color.parseColor("#FFD700"))
            setShadowLayer(6f, 2f, 2f, Color.BLACK)
            gravity = Gravity.CENTER
        }
        val root = window.decorView.findViewById<FrameLayout>(android.R.id.content)
        root.addView(tv, FrameLayout.LayoutParams(-2,-2, Gravity.CENTER))
        tv.animate().translationY(-160f).alpha(0f).setDuration(1100)
            .withEndAction {
                runOnUiThread {
                    try {
                        (tv.parent as? ViewGroup)?.removeView(tv)
                    } catch (e: Exception) {
                    }
                }
            }.start()
    }
    /** Rounded card background helper */
    protected fun cardBg(color: Int, radius: Float): GradientDrawable =
        GradientDrawable().apply { setColor(color); cornerRadius = radius*resources.displayMetrics.density
            setStroke((2*resources.displayMetrics.density).toInt(), Color.parseColor("#FFD700"))
        }

    // -- SYSTEM BANK --
    // Pays a win out of the game bank to the player, by uid or else by display id.
    protected fun payWin(amount: Long) {
        when {
            userId.isNotEmpty()    -> GameBankManager.payWinFromBank(userId, amount)
            displayId.isNotEmpty() -> GameBankManager.payWinFromBankByDisplay(displayId, amount)
        }
    }

    // -- GAME SOUND HOOKS --
    // In-game audio for the win/lose outcomes of every game.
    protected fun playWin()  { GameSoundManager.win() }
    protected fun playLose() { GameSoundManager.lose() }
    protected fun creditCoins(amount: Long) {
        userCoins += amount; updateCoins()
    }
}
