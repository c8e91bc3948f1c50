/*
 * Draws a cannon entirely from Canvas shapes and gradients, with every size scaled from the view's
 * width and height. onDraw paints the parts in a fixed order: glow, cart body, rotated barrel,
 * wheel, then an optional muzzle flash, so later parts cover earlier ones. aimAt animates
 * barrelAngle toward a clamped target and redraws on each frame. fireFlash sets a deadline that
 * drawMuzzleFlash checks against the uptime clock. The three Paint objects are shared by all
 * helpers, so each helper sets the style, color and shader it needs and clears shaders after use.
 */
package com.valmerix.app

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.os.SystemClock
import android.util.AttributeSet
import android.view.View
import android.view.animation.DecelerateInterpolator
import kotlin.math.cos
import kotlin.math.sin

/**
 * A stylised, animated old-school cannon. Pure vector — no assets needed.
 */
class CannonView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    /**
     * Shared fill paint. Its shader is reset to null after each gradient fill so that later
     * solid-color fills don't pick up a stale gradient.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Stroke paint for outlines and spokes. Each helper sets its width and color before drawing.
     */
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val glowPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * Rotation in degrees that onDraw actually draws. Only the animator's update listener changes
     * it.
     */
    private var barrelAngle = 0f
    private var targetAngle = 0f
    private var animator: ValueAnimator? = null
    private val start = SystemClock.uptimeMillis()
    /**
     * Uptime deadline in milliseconds. It starts at 0, which is already past, so no flash shows
     * until fireFlash is called.
     */
    private var flashUntil = 0L

    /** Smoothly aim the barrel. deg is the angle in degrees, clamped to ±75. */
    fun aimAt(deg: Float) {
        // For example, aimAt(90f) stores 75f.
        targetAngle = deg.coerceIn(-75f, 75f)
        // The old animation is cancelled so that two listeners never write barrelAngle at once.
        // The new one starts from the current, possibly mid-way, angle, so retargeting doesn't
        // jump.
        animator?.cancel()
        animator = ValueAnimator.ofFloat(barrelAngle, targetAngle).apply {
            duration = 180
            interpolator = DecelerateInterpolator()
            addUpdateListener {
                barrelAngle = it.animatedValue as Float
                invalidate()
            }
            start()
        }
    }

    /** Trigger muzzle-flash flag for ~150ms and redraw. */
    fun fireFlash() {
        flashUntil = SystemClock.uptimeMillis() + 150
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        // Skips drawing until layout gives a real size, because RadialGradient throws for a radius
        // of zero or less.
        if (w <= 0f || h <= 0f) return

        // The pivot is centred and 80% down. For example, a 400x500 view gives cx 200, baseY 400
        // and barrelLen 310.
        val cx = w * 0.5f
        val baseY = h * 0.80f
        val barrelLen = h * 0.62f

        drawGlow(canvas, cx, baseY, w, h)
        drawBase(canvas, cx, baseY, w, h)

        // Rotate the barrel around its pivot (the back of the barrel)
        canvas.save()
        // The barrel is drawn upright and rotated about its rear end at the pivot. Save and
        // restore keep this rotation away from the wheel and flash.
        canvas.rotate(barrelAngle, cx, baseY)
        drawBarrel(canvas, cx, baseY, barrelLen, w * 0.30f, w)
        canvas.restore()

        // Drawn after the barrel so the wheel covers the pivot end.
        drawWheel(canvas, cx, baseY, w, h)
        // Drawn on the unrotated canvas; drawMuzzleFlash works out the tip position itself.
        drawMuzzleFlash(canvas, cx, baseY, barrelLen, w)
    }

    private fun drawGlow(canvas: Canvas, cx: Float, baseY: Float, w: Float, h: Float) {
        val t = SystemClock.uptimeMillis() - start
        // pulse swings between 0 and 1 about every 3.14 s, so the glow alpha ranges from 40 to 70.
        // The gradient is rebuilt on each call because its color depends on time.
        val pulse = (0.5f + 0.5f * sin(t / 1000f * 2f))
        val radius = w * 0.85f
        glowPaint.shader = RadialGradient(
            cx, baseY - h * 0.10f, radius,
            Color.argb(40 + (pulse * 30).toInt(), 90, 190, 255),
            Color.TRANSPARENT, Shader.TileMode.CLAMP
        )
        canvas.drawCircle(cx, baseY - h * 0.10f, radius, glowPaint)
        glowPaint.shader = null
    }

    private fun drawBase(canvas: Canvas, cx: Float, baseY: Float, w: Float, h: Float) {
        // Wooden cart body
        val bodyTop = baseY + h * 0.02f
        // The body runs from just below the pivot to near the bottom edge and spans 76% of the
        // view width.
        val bodyBottom = h * 0.99f
        val bodyW = w * 0.38f
        paint.shader = LinearGradient(
            cx - bodyW, bodyTop, cx - bodyW, bodyBottom,
            intArrayOf(Color.parseColor("#8A5A2B"), Color.parseColor("#6B3F1D"), Color.parseColor("#3E2410")),
            null, Shader.TileMode.CLAMP
        )
        val body = RectF(cx - bodyW, bodyTop, cx + bodyW, bodyBottom)
        canvas.drawRoundRect(body, w * 0.10f, w * 0.10f, paint)
        paint.shader = null

        // gold trim
        linePaint.style = Paint.Style.STROKE
        linePaint.strokeWidth = (w * 0.02f).coerceAtLeast(2f)
        linePaint.color = Color.parseColor("#C9A227")
        canvas.drawRoundRect(body, w * 0.10f, w * 0.10f, linePaint)

        // bolts
        paint.style = Paint.Style.FILL
        paint.color = Color.parseColor("#C9A227")
        for (i in 0..2) {
            // The offsets 0.12w, 0.38w and 0.64w from the body's left edge (0.12w) place the bolts
            // at 0.24w, 0.50w and 0.76w, so the middle bolt is centred.
            val bx = cx - bodyW + w * (0.12f + i * 0.26f)
            canvas.drawCircle(bx, bodyBottom - h * 0.05f, (w * 0.022f).coerceAtLeast(1.5f), paint)
        }
        paint.style = Paint.Style.FILL
    }

    private fun drawBarrel(
        canvas: Canvas,
        cx: Float,
        baseY: Float,
        len: Float,
        barrelW: Float,
        w: Float
    ) {
        // The barrel points straight up from the pivot: the top sits at baseY - len and the bottom
        // extends 6% of len below the pivot.
        val left = cx - barrelW * 0.5f
        val right = cx + barrelW * 0.5f
        val top = baseY - len
        val bottom = baseY + len * 0.06f

        // Metallic barrel
        val rect = RectF(left, top, right, bottom)
        // The symmetric dark-light-dark stops across the width give cylindrical shading.
        paint.shader = LinearGradient(
            left, 0f, right, 0f,
            intArrayOf(
                Color.parseColor("#1A2028"),
                Color.parseColor("#6B7A8C"),
                Color.parseColor("#AEB9C6"),
                Color.parseColor("#6B7A8C"),
                Color.parseColor("#1A2028")
            ),
            floatArrayOf(0f, 0.28f, 0.5f, 0.72f, 1f),
            Shader.TileMode.CLAMP
        )
        canvas.drawRoundRect(rect, barrelW * 0.28f, barrelW * 0.28f, paint)
        paint.shader = null
        linePaint.style = Paint.Style.STROKE
        linePaint.strokeWidth = (w * 0.018f).coerceAtLeast(2f)
        linePaint.color = Color.parseColor("#0C1016")
        canvas.drawRoundRect(rect, barrelW * 0.28f, barrelW * 0.28f, linePaint)

        // Barrel cap band near the muzzle
        val bandH = barrelW * 0.16f
        // The band starts above the barrel's top edge and overhangs each side by 10% of the barrel
        // width.
        val bandTop = top - barrelW * 0.18f
        val bandRect = RectF(left - barrelW * 0.10f, bandTop, right + barrelW * 0.10f, top + bandH)
        paint.shader = LinearGradient(
            bandRect.left, 0f, bandRect.right, 0f,
            intArrayOf(Color.parseColor("#3A4553"), Color.parseColor("#D6DEE8"), Color.parseColor("#3A4553")),
            null, Shader.TileMode.CLAMP
        )
        canvas.drawRoundRect(bandRect, bandH, bandH, paint)
        paint.shader = null
        // The stroke width stays at the value set for the barrel outline above.
        linePaint.color = Color.parseColor("#0C1016")
        canvas.drawRoundRect(bandRect, bandH, bandH, linePaint)

        // Muzzle opening
        paint.style = Paint.Style.FILL
        paint.shader = RadialGradient(
            cx, top + barrelW * 0.02f, barrelW * 0.34f,
            Color.parseColor("#05080C"), Color.parseColor("#1C2530"), Shader.TileMode.CLAMP
        )
        canvas.drawOval(
            RectF(cx - barrelW * 0.20f, top - barrelW * 0.02f, cx + barrelW * 0.20f, top + barrelW * 0.22f),
            paint
        )
        paint.shader = null

        // Reinforcement rivets
        paint.style = Paint.Style.FILL
        paint.color = Color.parseColor("#C9A227")
        // Rivets sit 18% and 34% of the barrel length above the pivot.
        canvas.drawCircle(cx, baseY - len * 0.18f, (barrelW * 0.10f).coerceAtLeast(2f), paint)
        canvas.drawCircle(cx, baseY - len * 0.34f, (barrelW * 0.10f).coerceAtLeast(2f), paint)
    }

    private fun drawWheel(canvas: Canvas, cx: Float, baseY: Float, w: Float, h: Float) {
        // The wheel is centred on the pivot, with a radius of 20% of the width.
        val r = w * 0.20f
        // wooden wheel
        paint.style = Paint.Style.FILL
        paint.color = Color.parseColor("#2A1A0C")
        canvas.drawCircle(cx, baseY, r, paint)
        linePaint.style = Paint.Style.STROKE
        linePaint.strokeWidth = (w * 0.02f).coerceAtLeast(2f)
        linePaint.color = Color.parseColor("#C9A227")
        canvas.drawCircle(cx, baseY, r, linePaint)
        linePaint.strokeWidth = (w * 0.014f).coerceAtLeast(1.5f)
        linePaint.color = Color.parseColor("#8A5A2B")
        // Six spokes at 0, 60, ..., 300 degrees, each 82% of the radius long, so they stop inside
        // the rim stroke.
        for (i in 0..5) {
            val a = Math.toRadians((i * 60).toDouble())
            canvas.drawLine(
                cx, baseY,
                cx + (cos(a) * r * 0.82f).toFloat(),
                baseY + (sin(a) * r * 0.82f).toFloat(),
                linePaint
            )
        }
        paint.style = Paint.Style.FILL
        paint.color = Color.parseColor("#D6DEE8")
        canvas.drawCircle(cx, baseY, (r * 0.22f).coerceAtLeast(2f), paint)
        paint.style = Paint.Style.FILL
    }

    private fun drawMuzzleFlash(canvas: Canvas, cx: Float, baseY: Float, len: Float, w: Float) {
        // Returns once the deadline has passed, which also ends the chain of redraw requests
        // below.
        if (SystemClock.uptimeMillis() >= flashUntil) return
        val a = Math.toRadians(barrelAngle.toDouble())
        // Angle 0 points straight up, so x uses sin and y uses cos. For example, with 30 degrees
        // and len 310, the tip is at cx + 155, baseY - 268.5.
        val tipX = cx + (sin(a) * len).toFloat()
        val tipY = baseY - (cos(a) * len).toFloat()
        val radius = w * 0.34f
        glowPaint.shader = RadialGradient(
            tipX, tipY, radius,
            Color.argb(230, 255, 245, 180),
            Color.argb(0, 255, 140, 40),
            Shader.TileMode.CLAMP
        )
        canvas.drawCircle(tipX, tipY, radius, glowPaint)
        glowPaint.shader = null
        // Requests another frame so the flash disappears after the deadline even if nothing else
        // redraws.
        invalidate()
    }

    override fun onDetachedFromWindow() {
        // Stops the animation so its listener no longer invalidates a detached view.
        animator?.cancel()
        animator = null
        super.onDetachedFromWindow()
    }
}
