/*
 * Draws an animated underwater scene that redraws itself every animation frame while the view is
 * attached to a window. Each frame paints, back to front, a water gradient, six swaying light
 * rays, a sandy seabed with waving weeds, rising bubbles and a darkening radial vignette. Gradient
 * shaders depend only on the view size, so they are built once per size and reused across frames.
 * Bubble positions are stored as fractions of width and height and advance by real elapsed
 * seconds. Sway uses total seconds since construction instead, so all motion keeps the same speed
 * whatever the frame rate.
 */
package com.valmerix.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.Shader
import android.os.SystemClock
import android.util.AttributeSet
import android.view.View
import kotlin.math.sin
import kotlin.random.Random

/**
 * 🎣 FishingSceneView
 * مشهد "بحر عميق" متحرك: ماء، أشعة ضوء، قاع وأعشاب متمايلة، وفقاعات.
 * الـ shaders مُعاد استخدامها، وحركة الفقاعات تعتمد على الوقت (dt) لا على عدد الإطارات.
 */
class FishingSceneView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {

    private val waterPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rayPaint   = Paint(Paint.ANTI_ALIAS_FLAG)
    private val bubblePaint= Paint(Paint.ANTI_ALIAS_FLAG)
    private val sandPaint  = Paint(Paint.ANTI_ALIAS_FLAG)
    private val weedPaint  = Paint(Paint.ANTI_ALIAS_FLAG)
    private val vignettePaint = Paint(Paint.ANTI_ALIAS_FLAG)

    private val startTime = SystemClock.uptimeMillis()
    private var lastFrame = startTime
    private var running = true

    /**
     * Holds x and y as fractions of the view size (0..1, with y allowed slightly outside), r as an
     * unscaled radius, speed in view heights per second and phase as a radian offset for the
     * sideways wobble.
     */
    private class Bubble(var x: Float, var y: Float, var r: Float, var speed: Float, var phase: Float)
    private val bubbles = ArrayList<Bubble>()
    private var waterShader: Shader? = null
    private var sandShader:  Shader? = null
    private var vignetteShader: Shader? = null
    private val rayShaders = arrayOfNulls<Shader>(RAY_COUNT)
    /**
     * Last size the shaders were built for; onDraw compares against it to rebuild them when the
     * size changes without a call to onSizeChanged.
     */
    private var cachedW = 0f
    private var cachedH = 0f

    init {
        // Seeds 36 bubbles at random spots with radius 1.5..8, speed 0.04..0.16 heights per second
        // (a bubble at 0.1 crosses the screen in 10 s) and phase in 0..2π.
        repeat(36) {
            bubbles.add(
                Bubble(
                    x = Random.nextFloat(),
                    y = Random.nextFloat(),
                    r = 1.5f + Random.nextFloat() * 6.5f,
                    speed = 0.04f + Random.nextFloat() * 0.12f,
                    phase = 6.2832f * Random.nextFloat()
                )
            )
        }
        // Makes sure the framework calls onDraw for this view.
        setWillNotDraw(false)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        running = true
        // Resets the frame clock so the first dt after reattaching is not the whole time spent
        // detached.
        lastFrame = SystemClock.uptimeMillis()
        postInvalidateOnAnimation()
    }

    override fun onDetachedFromWindow() {
        // Stops onDraw from posting the next frame, which ends the redraw loop.
        running = false
        super.onDetachedFromWindow()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        cachedW = w.toFloat(); cachedH = h.toFloat()
        buildShaders(cachedW, cachedH)
    }

    private fun buildShaders(w: Float, h: Float) {
        // A zero-sized view would give degenerate gradients, so the old shaders are kept until a
        // real size arrives.
        if (w <= 0f || h <= 0f) return
        waterShader = LinearGradient(
            0f, 0f, 0f, h,
            intArrayOf(
                Color.parseColor("#0C4A7A"),
                Color.parseColor("#0A6A96"),
                Color.parseColor("#073A5C"),
                Color.parseColor("#02121F")
            ),
            floatArrayOf(0f, 0.32f, 0.68f, 1f),
            Shader.TileMode.CLAMP
        )
        // الرمل/القاع: تدرّج داكن
        sandShader = LinearGradient(
            0f, h * 0.9f, 0f, h,
            Color.parseColor("#23505C"),
            Color.parseColor("#08171E"),
            Shader.TileMode.CLAMP
        )
        // The vignette is transparent at a point slightly above centre and fades to a translucent
        // dark edge at 0.85 of the height.
        vignetteShader = RadialGradient(
            w * 0.5f, h * 0.45f,
            h * 0.85f,
            Color.TRANSPARENT, Color.argb(0x78, 0x00, 0x04, 0x0C),
            Shader.TileMode.CLAMP
        )
        // بناء مسبق لأشعة الشمس (يتجنب تعدد إنشاء الـ shaders/frame)
        for (i in 0 until RAY_COUNT) {
            // Ray centres step by 0.16 of the width: ray 0 at 0.08w and ray 5 at 0.88w.
            // drawLightRays uses the same formula so each path lines up with its shader.
            val cx = w * (0.08f + i * 0.16f)
            // Cycles the starting alpha through three levels: i=0 gives 0x16, i=1 gives 0x1F, i=2
            // gives 0x28, then the cycle repeats.
            val alpha = 0x16 + (i % 3) * 0x09
            // The gradient is vertical, so the sideways wobble of the ray path does not need a new
            // shader. Only the y position sets the fade to transparent at 0.88h.
            rayShaders[i] = LinearGradient(
                cx, 0f, cx, h * 0.88f,
                Color.argb(alpha, 0xBE, 0xEB, 0xFF), Color.argb(0, 0xBE, 0xEB, 0xFF),
                Shader.TileMode.CLAMP
            )
        }
    }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat().takeIf { it > 0f } ?: return
        val h = height.toFloat().takeIf { it > 0f } ?: return
        if (w != cachedW || h != cachedH) { cachedW = w; cachedH = h; buildShaders(w, h) }

        val now = SystemClock.uptimeMillis()
        val dt = (now - lastFrame) / 1000f // ثواني مستقلة عن الإطارات
        lastFrame = now
        // A long gap such as a pause, or a negative delta, is replaced by one nominal frame so
        // bubbles do not jump. For example, dt = 2.0 s becomes 0.016 s, while dt = 0.03 s is kept.
        val safeDt = if (dt < 0f || dt > 0.06f) 0.016f else dt // حماية عند الانقطاعات

        // Total seconds since construction drives every sin() sway. Only the bubble climb uses the
        // clamped dt.
        val t = (now - startTime) / 1000f

        waterPaint.shader = waterShader
        canvas.drawRect(0f, 0f, w, h, waterPaint)
        waterPaint.shader = null

        drawLightRays(canvas, w, h, t)
        drawSeabed(canvas, w, h, t)
        drawBubbles(canvas, w, h, t, safeDt)

        vignettePaint.shader = vignetteShader
        canvas.drawRect(0f, 0f, w, h, vignettePaint)
        vignettePaint.shader = null

        // Each frame schedules the next one, so the animation runs only while this flag is true.
        if (running) postInvalidateOnAnimation()
    }

    private fun drawLightRays(canvas: Canvas, w: Float, h: Float, t: Float) {
        rayPaint.style = Paint.Style.FILL
        val path = Path()
        for (i in 0 until RAY_COUNT) {
            val cx = w * (0.08f + i * 0.16f)
            // Sideways offset is at most ±0.035w. A 1.3 rad phase step per ray keeps neighbouring
            // rays out of step.
            val wob = sin((t * 0.35f + i * 1.3f).toDouble()).toFloat() * w * 0.035f
            val topW = w * 0.045f
            val botW = w * 0.18f
            path.rewind()
            path.moveTo(cx - topW + wob, 0f)
            path.lineTo(cx + topW + wob, 0f)
            // The bottom edge moves 2.2 times as far as the top, so each ray swings like a
            // pendulum from the surface.
            path.lineTo(cx + botW + wob * 2.2f, h * 0.88f)
            path.lineTo(cx - botW + wob * 2.2f, h * 0.88f)
            path.close()
            rayPaint.shader = rayShaders[i]
            canvas.drawPath(path, rayPaint)
        }
        rayPaint.shader = null
    }

    private fun drawSeabed(canvas: Canvas, w: Float, h: Float, t: Float) {
        val groundY = h * 0.9f
        // القاع الرملي
        val ground = Path().apply {
            moveTo(0f, h)
            lineTo(0f, groundY)
            // The curve starts and ends near 0.9h and dips and rises by a few percent of the
            // height between the two control points.
            cubicTo(w * 0.22f, groundY - h * 0.035f, w * 0.55f, groundY + h * 0.025f, w, groundY - h * 0.015f)
            lineTo(w, h)
            close()
        }
        // The sand shader spans 0.9h to h. Parts of the curve above 0.9h are clamped to the
        // lighter top colour.
        sandPaint.shader = sandShader
        canvas.drawPath(ground, sandPaint)
        sandPaint.shader = null

        // الأعشاب المائية المتمايلة
        weedPaint.style = Paint.Style.STROKE
        weedPaint.strokeWidth = (w * 0.012f).coerceAtLeast(3f)
        weedPaint.strokeCap = Paint.Cap.ROUND
        val strips = 7
        for (i in 0 until strips) {
            // Seven weeds step by 0.145w, from 0.07w to 0.94w. Each base starts 0.03h below the
            // ground line.
            val baseX = w * (0.07f + i * 0.145f)
            val baseY = groundY + h * 0.03f
            // Heights cycle through 0.07h, 0.105h and 0.14h.
            val tall = h * (0.07f + (i % 3) * 0.035f)
            val path = Path().apply {
                moveTo(baseX, baseY)
                // أربعة مقاطع منحنية تتمايل مع الوقت
                var px = baseX; var py = baseY
                for (s in 1..4) {
                    val frac = s / 4f
                    // Each of the four joints sways by up to ±0.022w, with a phase that shifts
                    // with both the weed index and the segment.
                    val cx = baseX + sin((t * 0.9f + i + 0.7f * s).toDouble()).toFloat() * w * 0.022f
                    val cy = baseY - tall * frac
                    // The control point sits at the midpoint of the segment, pushed sideways by a
                    // second, faster sine, which bends each segment.
                    quadTo((px + cx) / 2f + sin((t * 1.4f + s + i).toDouble()).toFloat() * w * 0.014f, (py + cy) / 2f, cx, cy)
                    px = cx; py = cy
                }
            }
            weedPaint.color = if (i % 2 == 0) Color.parseColor("#1E8A63") else Color.parseColor("#2FB98A")
            // Alpha is set after the colour because setting the colour also replaces the paint's
            // alpha.
            weedPaint.alpha = 140
            canvas.drawPath(path, weedPaint)
        }
        // Restores full opacity so the paint leaves this method opaque.
        weedPaint.alpha = 255
    }

    private fun drawBubbles(canvas: Canvas, w: Float, h: Float, t: Float, dt: Float) {
        bubblePaint.style = Paint.Style.STROKE
        // مقياس الحجم والسماكة حسب عرض العرض
        val dens = (w / 1080f).coerceIn(0.6f, 2.2f)
        for (b in bubbles) {
            // Climb is speed × seconds. At speed 0.1 and dt 0.016, y drops by 0.0016 of the
            // height.
            b.y -= b.speed * dt
            // Once a bubble is past the top margin it restarts just below the bottom with a new x
            // and radius. Its speed and phase are kept.
            if (b.y < -0.06f) { b.y = 1.06f; b.x = Random.nextFloat(); b.r = 1.5f + Random.nextFloat() * 6.5f }
            val wobX = (b.x + sin((t * 0.8f + b.phase).toDouble()).toFloat() * 0.012f) * w
            val cy = b.y * h
            val r = b.r * dens
            bubblePaint.strokeWidth = (1.2f * dens).coerceAtLeast(1f)
            bubblePaint.color = Color.argb(120, 0xC8, 0xF0, 0xFF)
            canvas.drawCircle(wobX, cy, r, bubblePaint)
            bubblePaint.color = Color.argb(80, 0xFF, 0xFF, 0xFF)
            // Draws a small highlight ring up and to the left by 0.32r, with radius 0.26r but
            // never under 1 px.
            canvas.drawCircle(wobX - r * 0.32f, cy - r * 0.32f, (r * 0.26f).coerceAtLeast(1f), bubblePaint)
        }
    }

    companion object {
        private const val RAY_COUNT = 6
    }
}
