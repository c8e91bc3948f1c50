/*
 * Draws a round combo button whose ring empties over TOTAL_MS, counting presses and calling
 * onExpire when the time runs out. A main-thread Handler reposts the tick every 50 ms while the
 * view is attached. Each accepted press or reset raises the combo, refills the time and restarts
 * the chain, so only one tick is pending at a time. A press also replays the gift effect locally
 * from the latest sender config, then calls onPress and plays a short pulse. onDraw reads combo
 * and remainingMs on every frame to draw the ring, labels and count.
 */
package com.valmerix.app

import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.valmerix.app.gifts.GiftSender

/**
 * GiftComboButton
 * ---------------
 * زر كومبو دائري يعرض عدًّا تنازليًا لمدة 15 ثانية.
 * كل ضغطة خلال الوقت تزيد الكومبو وتعيد المؤقت.
 * بعد انتهاء الوقت يُستدعى onExpire.
 *
 * - يطلق تأثير الهدية محليًا عند الضغط.
 * - يتجاهل الضغطات المتتالية خلال أقل من 150ms.
 */
class GiftComboButton(
    context: Context,
    private val savedConfig: GiftSender.SavedConfig,
    private val onPress: () -> Unit,
    private val onExpire: () -> Unit,
) : View(context) {

    /**
     * Starts at 0, so the button reads x0 from attach until the first press or reset.
     */
    private var combo = 0
    private var remainingMs = TOTAL_MS
    private var lastPressTime = 0L
    private val buttonHandler = Handler(Looper.getMainLooper())
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * Each run removes 50 ms, so a full 15 000 ms lasts 300 ticks; at zero the time is clamped to
     * 0 for a final empty-ring frame, and onExpire is called instead of reposting.
     */
    private val tick = object : Runnable {
        override fun run() {
            remainingMs -= 50

            if (remainingMs <= 0L) {
                remainingMs = 0L
                invalidate()
                buttonHandler.removeCallbacks(this)
                onExpire()
                return
            }

            invalidate()
            buttonHandler.postDelayed(this, 50)
        }
    }

    init {
        isClickable = true

        setOnClickListener {
            press()
        }
    }

    /**
     * The countdown starts as soon as the view is attached, without waiting for a press.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        start()
    }

    private fun press() {
        val now = System.currentTimeMillis()

        // منع spam القوي جدًا، لكن بدون كسر الكومبو السريع.
        if (now - lastPressTime < 150) return
        lastPressTime = now

        // Presses count only when 150 ms or more apart: with presses at 1000 ms and 1100 ms, the
        // second is dropped and lastPressTime stays 1000, while a press at 1150 ms is accepted.
        combo++
        remainingMs = TOTAL_MS
        start()

        // إحساس فوري عند المرسل نفسه.
        triggerLocalGiftEffect()

        onPress()

        // Scale is reset to 1 first, so a press during a pulse starts again from normal size; the
        // 70 ms grow to 1.12 is followed by a 130 ms shrink back.
        scaleX = 1f
        scaleY = 1f
        animate()
            .scaleX(1.12f)
            .scaleY(1.12f)
            .setDuration(70)
            .withEndAction {
                animate()
                    .scaleX(1f)
                    .scaleY(1f)
                    .setDuration(130)
                    .start()
            }
            .start()
    }

    private fun triggerLocalGiftEffect() {
        // Needs an Activity context that is neither finishing nor destroyed, otherwise nothing is
        // shown; GiftSender.lastConfig takes priority over the constructor's config, and the mic
        // list is looked up in the activity for targeting.
        val activity = context as? Activity ?: return
        if (activity.isFinishing || activity.isDestroyed) return

        val cfg = GiftSender.lastConfig ?: savedConfig
        val recycler = activity.findViewById<RecyclerView>(R.id.micRecycler)

        GiftEffectManager.show(
            activity = activity,
            sound = cfg.sound,
            effect = cfg.effect,
            senderName = cfg.senderDisplayId,
            giftId = cfg.giftId,
            giftName = cfg.name,
            image = cfg.image,
            micRecycler = recycler,
            targetMics = cfg.targetMics,
            isLucky = cfg.isLucky,
        )
    }

    /**
     * Acts like an accepted press for the count and timer, but without debounce, local effect,
     * onPress or animation, and it redraws at once.
     */
    fun reset() {
        combo++
        remainingMs = TOTAL_MS
        start()
        invalidate()
    }

    /**
     * Removing any pending tick before posting keeps a single tick chain, so repeated presses do
     * not speed up the countdown.
     */
    private fun start() {
        buttonHandler.removeCallbacks(tick)
        buttonHandler.postDelayed(tick, 50)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Stops the chain so no tick runs after detach; remainingMs keeps its value, and
        // reattaching resumes ticking from it.
        buttonHandler.removeCallbacks(tick)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val w = width.toFloat()
        val h = height.toFloat()
        val cx = w / 2f
        val cy = h / 2f
        // The radius leaves a 7 dp margin inside the smaller side; the track and arc sit 4 dp
        // further in.
        val r = (minOf(w, h) / 2f) - dp(7)

        paint.style = Paint.Style.FILL
        paint.color = Color.parseColor("#E6000000")
        canvas.drawCircle(cx, cy, r, paint)

        paint.style = Paint.Style.STROKE
        paint.strokeWidth = dp(9)
        paint.strokeCap = Paint.Cap.ROUND
        paint.color = Color.parseColor("#33FFFFFF")
        canvas.drawCircle(cx, cy, r - dp(4), paint)

        // The arc sweeps clockwise from the top in proportion to the time left: 7 500 of 15 000 ms
        // gives ratio 0.5 and 180°, which already uses the second colour because only ratios above
        // 0.5 use the first; near zero no arc is drawn.
        val ratio = remainingMs.toFloat() / TOTAL_MS.toFloat()
        if (ratio > 0.001f) {
            paint.color = if (ratio > 0.5f) {
                Color.parseColor("#FFD700")
            } else {
                Color.parseColor("#EF4444")
            }

            val oval = r - dp(4)
            canvas.drawArc(
                cx - oval,
                cy - oval,
                cx + oval,
                cy + oval,
                -90f,
                360f * ratio,
                false,
                paint,
            )
        }

        textPaint.textAlign = Paint.Align.CENTER
        textPaint.isFakeBoldText = true
        textPaint.color = Color.parseColor("#FFD700")
        textPaint.textSize = sp(15)
        canvas.drawText(L10n.t("كومبو"), cx, cy - sp(34), textPaint)

        textPaint.color = Color.WHITE
        textPaint.textSize = sp(42)
        canvas.drawText(GiftEffectManager.giftEmoji(savedConfig.effect), cx, cy + sp(6), textPaint)

        textPaint.color = Color.WHITE
        textPaint.textSize = sp(30)
        canvas.drawText("x$combo", cx, cy + sp(40), textPaint)

        textPaint.color = Color.parseColor("#DDDDDD")
        textPaint.textSize = sp(13)
        val subtitle = savedConfig.name.ifBlank { L10n.t("هدية") }
        canvas.drawText(subtitle, cx, cy + sp(60), textPaint)
    }

    /**
     * Text sizes follow the user's font scale through scaledDensity, while dp uses plain density.
     */
    private fun sp(v: Int): Float = v * resources.displayMetrics.scaledDensity

    private fun dp(v: Int): Float = v * resources.displayMetrics.density

    companion object {
        private const val TOTAL_MS = 15_000L

        /**
         * Decides only by the lucky_ prefix of the id.
         */
        fun isLuckyGiftStatic(giftId: String): Boolean {
            return giftId.startsWith("lucky_")
        }

        /**
         * Registers the English strings that onDraw looks up through L10n.t, when the class is
         * first initialized and so before any instance draws.
         */
        init {
            L10n.register(mapOf("كومبو" to "COMBO", "هدية" to "Gift"))
        }
    }
}
