/*
 * Procedurally draws a square staff-rank badge on a Canvas, either once into a Bitmap or through a
 * Drawable that can animate. Every picture is laid out on a 100×100 unit grid that render scales
 * to the requested pixel size, then picks one rank routine and finally the name plate. Time t in
 * milliseconds drives every animated part through sine pulses, rotations and modulo cycles, so a
 * frame depends only on rank, size and t. Live drawables add themselves to a weak registry on each
 * draw, and one main-thread ticker invalidates every attached entry until none is attached.
 */
package com.valmerix.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PathMeasure
import android.graphics.PixelFormat
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.util.WeakHashMap
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * The staff rank badge, drawn procedurally on a Canvas. Every frame is a pure
 * function of (rank, size, time), so the artwork moves (sweeping light,
 * orbiting energy, pulsing glow).
 *
 * Two render modes:
 *  - [draw] — one static frame at time 0.
 *  - [drawable] — a [Drawable]. Its [Motion.LIVE] instances register in a
 *    shared registry and a *single* ticker re-paints them while they're
 *    attached anywhere. If nothing attached is live, the ticker stops.
 */
object RankBadgeRenderer {

    /**
     * STATIC pins t to 0 and never registers with the ticker; LIVE measures t from the drawable's
     * creation and keeps it repainting.
     */
    enum class Motion { STATIC, LIVE }

    /**
     * Fill colours for the name text, chosen per rank by nameColor.
     */
    private val C_OWNER = 0xFFFFD700.toInt()
    private val C_SUPER = 0xFF9FB6FF.toInt()
    private val C_ADMIN = 0xFF57C8FF.toInt()
    private val C_MOD = 0xFFA9C0D6.toInt()

    /** Display name on the plate; "" means no badge. */
    fun name(rank: String): String = when (rank) {
        "owner" -> "OWNER"
        "superAdmin" -> "SUPER ADMIN"
        "admin" -> "ADMIN"
        "moderator" -> "MODERATOR"
        else -> ""
    }

    /**
     * True only for the four rank strings matched in name; any other string, including different
     * casing, gets no badge.
     */
    fun hasBadge(rank: String): Boolean = name(rank).isNotEmpty()

    /** A static frame, rendered at time 0. */
    fun draw(rank: String, sizePx: Int): Bitmap {
        // Bitmap.createBitmap rejects a width or height of zero or less, so this public path
        // throws before render's own size guard is reached.
        val bmp = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
        render(rank, Canvas(bmp), sizePx, 0L)
        return bmp
    }

    /** A badge Drawable; with [Motion.LIVE] it keeps moving while attached. */
    fun drawable(rank: String, sizePx: Int, motion: Motion = Motion.LIVE): Drawable =
        BadgeDrawable(rank, sizePx, motion)

    // ---- shared invalidation registry + ONE ticker (shimmer is low frequency) ----

    private val live = WeakHashMap<BadgeDrawable, Boolean>()
    /**
     * Bound to the main looper, so the ticker, and the invalidateSelf calls it makes, always run
     * on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var tickerRunning = false
    /**
     * One self-reposting runnable serves every live drawable; tickerRunning stops a second copy
     * being posted while one is already queued.
     */
    private val ticker = object : Runnable {
        override fun run() {
            var any = false
            // Iterates over a copied array so entries can be added or garbage-collected during the
            // loop; the map's Boolean values are never read, only its weak keys.
            for (d in live.keys.toTypedArray()) {
                // Only keep ticking while it is attached to something.
                if (d.callback != null) {
                    d.invalidateSelf()
                    any = true
                }
            }
            // Drift repaints around ~22 fps for slow, shimmer-like motion.
            if (any) handler.postDelayed(this, 45) else tickerRunning = false
        }
    }

    /**
     * Posts immediately rather than with the 45 ms delay, so the first repaint follows right after
     * the draw that started the ticker.
     */
    private fun ensureTicker() {
        if (!tickerRunning) {
            tickerRunning = true
            handler.post(ticker)
        }
    }

    // ---- the drawing ------------------------------------------------------

    /** Native canvas px units (all geometry authored on a 100-unit grid). */
    private fun render(rank: String, c: Canvas, sizePx: Int, t: Long) {
        // A size of zero or less draws nothing, which also prevents a zero scale factor.
        if (sizePx <= 0) return
        c.save()
        // Maps the 100-unit grid onto the pixels; for example sizePx 64 gives a factor of 0.64, so
        // grid point (50, 40) lands at (32, 25.6). The scale uses sizePx, not the Drawable's
        // bounds.
        c.scale(sizePx / 100f, sizePx / 100f)
        when (rank) {
            "owner" -> drawOwner(c, t)
            "superAdmin" -> drawSuper(c, t)
            "admin" -> drawAdmin(c, t)
            "moderator" -> drawModerator(c, t)
        }
        // Runs for every rank; for an unknown rank name returns an empty string, drawName returns
        // early, and the frame stays blank.
        drawName(c, name(rank), nameColor(rank))
        c.restore()
    }

    /**
     * Any rank other than the first three, unknown strings included, falls back to the moderator
     * colour, which only matters when a name is actually drawn.
     */
    private fun nameColor(rank: String): Int = when (rank) {
        "owner" -> C_OWNER
        "superAdmin" -> C_SUPER
        "admin" -> C_ADMIN
        else -> C_MOD
    }

    /**
     * Shorthand for an anti-aliased solid paint; with stroke set, w becomes the stroke width,
     * otherwise it is ignored.
     */
    private fun p(color: Int, stroke: Boolean = false, w: Float = 1f): Paint =
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = color
            if (stroke) { style = Paint.Style.STROKE; strokeWidth = w }
        }

    // -- OWNER: electric crown -------------------------------------------------

    private fun drawOwner(c: Canvas, t: Long) {
        // r is the outer glow radius; the rim is drawn at r - 13 = 33, and the dark disc at 31.5
        // sits just inside it.
        val cx = 50f; val cy = 40f; val r = 46f

        // Slowly rotating starburst behind
        c.save()
        // t / 45 degrees means one full turn every 16.2 seconds; at t = 4500 the rays are turned
        // 100°.
        c.rotate((t / 45f) % 360f, cx, cy)
        val ray = p(0xFFFFD54A.toInt()).apply { alpha = 36 }
        for (i in 0 until 12) {
            c.save()
            c.rotate(i * 30f, cx, cy)
            c.drawPath(Path().apply {
                // Each ray is a thin triangle whose base lies 33 units above the centre, on the
                // rim, and whose tip lies at y = -9, 49 units out, past the top of the grid; the
                // twelve 30° rotations spread them all round.
                moveTo(cx - 1.5f, 7f); lineTo(cx, 40f - 49f); lineTo(cx + 1.5f, 7f); close()
            }, ray)
            c.restore()
        }
        c.restore()

        // Pulsing warm glow
        val pulse = 0.5f + 0.5f * sin(t / 650.0).toFloat()
        // pulse runs from 0 to 1 over about 4.1 s (2π × 650 ms), so the glow alpha swings between
        // 80 and 170.
        c.drawCircle(cx, cy, r, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = RadialGradient(cx, cy, r, 0x80FFD54A.toInt(), 0x00FFD54A, Shader.TileMode.CLAMP)
            alpha = (80 + 90 * pulse).toInt()
        })

        // Chromatic rim and dark disc
        val rim = LinearGradient(
            cx - 34f, cy - 34f, cx + 34f, cy + 34f,
            intArrayOf(0xFFFFF3B0.toInt(), 0xFFD4AF37.toInt(), 0xFF8A5F10.toInt(), 0xFFFFE08A.toInt()),
            null, Shader.TileMode.CLAMP
        )
        c.drawCircle(cx, cy, r - 13f, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE; strokeWidth = 3.4f; shader = rim
        })
        c.drawCircle(cx, cy, 31.5f, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = RadialGradient(cx, cy - 6f, 34f, 0xFF2A1E08.toInt(), 0xFF06040A.toInt(), Shader.TileMode.CLAMP)
        })

        // Crown with a golden gradient
        val gold = LinearGradient(
            cx, 12f, cx, cy + 12f,
            intArrayOf(0xFFFFF6CF.toInt(), 0xFFFFD95E.toInt(), 0xFFD4AF37.toInt(), 0xFFA9791F.toInt()),
            floatArrayOf(0f, 0.35f, 0.7f, 1f), Shader.TileMode.CLAMP
        )
        val crown = Path().apply {
            moveTo(26f, 44f); lineTo(26f, 24f); lineTo(33f, 36f); lineTo(38f, 19f)
            lineTo(44f, 34f); lineTo(50f, 12f); lineTo(56f, 34f)
            lineTo(62f, 19f); lineTo(67f, 36f); lineTo(74f, 24f); lineTo(74f, 44f); close()
        }
        c.drawPath(crown, Paint(Paint.ANTI_ALIAS_FLAG).apply { shader = gold })
        // The same crown path is filled first and then stroked, so the outline sits on top of the
        // gradient.
        c.drawPath(crown, p(0xFF7A5200.toInt(), true, 1.1f))

        // Jewelled band
        val band = RectF(25f, 43f, 75f, 43f + 9f)
        c.drawRoundRect(band, 3f, 3f, Paint(Paint.ANTI_ALIAS_FLAG).apply { shader = gold })
        c.drawRoundRect(band, 3f, 3f, p(0xFF7A5200.toInt(), true, 1.1f))
        for (i in 0 until 5) {
            // Five jewels 9.5 units apart, x = 31, 40.5, 50, 59.5, 69, centred under the crown on
            // the band's middle line, y = 47.5.
            val gx = 31f + i * 9.5f
            c.drawCircle(gx, cy + 7.5f, 1.6f, p(0xFFFFFFFF.toInt()))
            c.drawCircle(gx, cy + 7.5f, 1.6f, p(0xFF57C8FF.toInt(), true, 0.6f))
        }

        // Twinkling sparkles on the crown tips
        val pts = floatArrayOf(26f, 24f, 38f, 19f, 50f, 12f, 62f, 19f, 74f, 24f)
        for (i in 0 until 5) {
            val sx = pts[i * 2]; val sy = pts[i * 2 + 1]
            // a ranges from 0.1 to 1.0; adding i as a radian offset puts each tip at a different
            // point of its twinkle.
            val a = 0.55f + 0.45f * sin(t / 500.0 + i).toFloat()
            val spark = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                shader = RadialGradient(sx, sy, 3.2f, 0xFFFFFFFF.toInt(), 0xFF8FD3FF.toInt(), Shader.TileMode.CLAMP)
            }
            c.drawCircle(sx, sy, 2.2f, spark)
            // The core circle above uses the paint at full opacity; only the larger halo fades,
            // with alpha between 12 and 120.
            spark.alpha = (120 * a).toInt()
            c.drawCircle(sx, sy, 3.4f, spark)
        }

        // Centre gem, pulsing
        val gp = 0.6f + 0.4f * sin(t / 400.0).toFloat()
        val dia = Path().apply {
            moveTo(50f, 22f); lineTo(55f, 30f); lineTo(50f, 39f); lineTo(45f, 30f); close()
        }
        c.drawPath(dia, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = LinearGradient(45f, 22f, 55f, 39f, 0xFFFFFFFF.toInt(), 0xFF39B8FF.toInt(), Shader.TileMode.CLAMP)
        })
        c.drawPath(dia, p(0xFFFFFFFF.toInt(), true, 0.8f))
        // gp ranges from 0.2 to 1.0, so this white overlay fades between alpha 22 and 110 on top
        // of the gradient gem.
        c.drawPath(dia, p(0xFFFFFFFF.toInt()).apply { alpha = (110 * gp).toInt() })

        // Clipped to the same 31.5-unit disc as the dark background, so the streak never crosses
        // the rim.
        drawShine(c, t, 0x66FFFFFF, circleClip(50f, 40f, 31.5f), -20f)
    }

    // -- SUPER ADMIN: ion ring around a crown ----------------------------------

    private fun drawSuper(c: Canvas, t: Long) {
        // Reuses the owner geometry: glow radius 46, with the rim and the orbit both at radius 33.
        val cx = 50f; val cy = 40f; val r = 46f
        val pulse = 0.5f + 0.5f * sin(t / 650.0).toFloat()
        c.drawCircle(cx, cy, r, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = RadialGradient(cx, cy, r, 0x66B9C8FF, 0x00B9C8FF, Shader.TileMode.CLAMP)
            alpha = (70 + 80 * pulse).toInt()
        })
        val rim = LinearGradient(16f, 6f, 84f, 74f,
            intArrayOf(0xFFFFFFFF.toInt(), 0xFFC9D6E8.toInt(), 0xFF8291A8.toInt(), 0xFFEAF2FF.toInt()), null, Shader.TileMode.CLAMP)
        c.drawCircle(cx, cy, r - 13f, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE; strokeWidth = 3.4f; shader = rim
        })
        c.drawCircle(cx, cy, 31.5f, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = RadialGradient(cx, cy - 6f, 34f, 0xFF16203A.toInt(), 0xFF04060D.toInt(), Shader.TileMode.CLAMP)
        })

        // Ion ring orbiting with a leading electron
        val orbitAngle = (t / 11f) % 360f
        // The arc's bounding box is the radius-33 circle around (50, 40), the same circle as the
        // rim. At t / 11 degrees it completes a turn about every 3.96 s and spans 62°.
        c.drawArc(RectF(17f, 7f, 83f, 73f), orbitAngle, 62f, false, p(0xFFEAF4FF.toInt(), true, 4.2f).apply { alpha = 210 })
        // Canvas arcs start at 3 o'clock and run clockwise with y pointing down, so cos and sin of
        // the same angle place the glowing dot exactly at the arc's start angle.
        val rad = (orbitAngle * PI.toFloat() / 180f).toDouble()
        val ex = cx + (r - 13f) * cos(rad).toFloat()
        val ey = cy + (r - 13f) * sin(rad).toFloat()
        c.drawCircle(ex, ey, 7f, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = RadialGradient(ex, ey, 7f, 0xCCFFFFFF.toInt(), 0x00FFFFFF, Shader.TileMode.CLAMP)
        })

        // Crown
        val bolt = LinearGradient(50f, 12f, 50f, 52f,
            intArrayOf(0xFFFFFFFF.toInt(), 0xFFE3ECFA.toInt(), 0xFF9AACC6.toInt(), 0xFF6E7F9C.toInt()),
            floatArrayOf(0f, 0.38f, 0.72f, 1f), Shader.TileMode.CLAMP)
        val bb = Path().apply {
            moveTo(32f, 44f); lineTo(30f, 24f); lineTo(40f, 35f); lineTo(50f, 16f)
            lineTo(60f, 35f); lineTo(70f, 24f); lineTo(68f, 44f); close()
        }
        c.drawPath(bb, Paint(Paint.ANTI_ALIAS_FLAG).apply { shader = bolt })
        c.drawPath(bb, p(0xFF5A6B88.toInt(), true, 1.1f))
        val base = RectF(31f, 43f, 69f, 52f)
        c.drawRoundRect(base, 3f, 3f, Paint(Paint.ANTI_ALIAS_FLAG).apply { shader = bolt })
        c.drawRoundRect(base, 3f, 3f, p(0xFF5A6B88.toInt(), true, 1.1f))

        // Band gems
        for (i in 0 until 3) {
            val gx = 40f + i * 10f
            c.drawCircle(gx, cy + 7.5f, 1.6f, p(0xFF57C8FF.toInt()))
            c.drawCircle(gx, cy + 7.5f, 1.6f, p(0xFFEAF3FF.toInt(), true, 0.6f))
        }

        // Twinkling sparks on the crown tips
        val trail = floatArrayOf(30f, 24f, 50f, 16f, 70f, 24f)
        for (i in 0 until 3) {
            val sx = trail[i * 2]; val sy = trail[i * 2 + 1]
            // The 1.3-radian step staggers the three tips' twinkle.
            val a = 0.55f + 0.45f * sin(t / 480.0 + i * 1.3).toFloat()
            val spark = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                shader = RadialGradient(sx, sy, 3.4f, if (i == 1) 0xFFEAF3FF.toInt() else 0xFFD9C8FF.toInt(),
                    if (i == 1) 0xFF3D6BFF.toInt() else 0xFF8E5BFF.toInt(), Shader.TileMode.CLAMP)
            }
            c.drawCircle(sx, sy, 2.3f, spark)
            // As with the owner sparkles, the small core keeps full opacity and only the 3.6-unit
            // halo fades.
            spark.alpha = (130 * a).toInt()
            c.drawCircle(sx, sy, 3.6f, spark)
        }

        // Centre oval gem with a highlight
        c.drawOval(RectF(44f, 25f, 56f, 43f), Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = RadialGradient(48f, 31f, 13f, 0xFF9CD8FF.toInt(), 0xFF2B49C8.toInt(), Shader.TileMode.CLAMP)
        })
        c.drawOval(RectF(44f, 25f, 56f, 43f), p(0xFFEAF3FF.toInt(), true, 0.9f))
        // A small translucent oval set up and left of the gem's centre, forming the highlight.
        c.drawOval(RectF(46.5f, 29f, 50f, 35f), p(0x99FFFFFF.toInt()))

        drawShine(c, t, 0x55CFF0FF, circleClip(50f, 40f, 31.5f), -20f)
    }

    // -- ADMIN: shield with star -----------------------------------------------

    private fun drawAdmin(c: Canvas, t: Long) {
        val admin0 = 0xFF2A56B8.toInt()   // shield top
        val admin1 = 0xFF0A1E4A.toInt()   // shield bottom

        // Period of about 5 s (2π × 800 ms); sheen drives both the glow alpha (70 to 140) and its
        // scale.
        val sheen = 0.5f + 0.5f * sin(t / 800.0).toFloat()
        val shield = adminShieldPath()
        val glow = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = RadialGradient(50f, 46f, 46f, 0x66007BFF, 0x0000C8FF, Shader.TileMode.CLAMP)
            alpha = (70 + 70 * sheen).toInt()
        }
        c.save()
        // Grows the glow by up to 3% around its own centre; save and restore keep the scale off
        // the shield drawn next.
        c.scale(1f + 0.03f * sheen, 1f + 0.03f * sheen, 50f, 46f)
        c.drawCircle(50f, 46f, 46f, glow)
        c.restore()
        c.drawPath(shield, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = LinearGradient(50f, 16f, 50f, 80f, admin0, admin1, Shader.TileMode.CLAMP)
        })
        c.drawPath(shield, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE; strokeWidth = 3.2f
            shader = LinearGradient(22f, 16f, 78f, 80f, intArrayOf(
                0xFFFFF3B0.toInt(), 0xFFD4AF37.toInt(), 0xFF8A5F10.toInt(), 0xFFFFE08A.toInt()), null, Shader.TileMode.CLAMP)
        })
        // A vertical bar across the shield, not clipped to it; the star drawn next sits on top of
        // the bar at (50, 42).
        c.drawRoundRect(RectF(45f, 22f, 55f, 74f), 2f, 2f,
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = LinearGradient(46f, 20f, 54f, 76f, 0xFFFFF1B8.toInt(), 0xFFB8860B.toInt(), Shader.TileMode.CLAMP)
        })
        drawStar(c, 50f, 42f, 7f, 3f, 0xFFFFF3B0.toInt())
        // The shield path is reused as the clip, so the streak follows the shield outline rather
        // than a circle.
        drawShine(c, t, 0x66FFFFFF, shield, -18f)
    }

    // -- MODERATOR: shield with a spark running along its edge -----------------

    private fun drawModerator(c: Canvas, t: Long) {
        // Slowest pulse of the four ranks, about 6 s per cycle; the glow alpha varies from 70 to
        // 120.
        val glow = 0.5f + 0.5f * sin(t / 950.0).toFloat()
        val shield = modShieldPath()
        c.drawCircle(50f, 46f, 40f, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = RadialGradient(50f, 46f, 34f, 0x5590C8FF, 0x0090C8FF, Shader.TileMode.CLAMP)
            alpha = (70 + 50 * glow).toInt()
        })
        c.drawPath(shield, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = LinearGradient(50f, 13f, 50f, 82f, 0xFF2A3B58.toInt(), 0xFF0C1524.toInt(), Shader.TileMode.CLAMP)
        })
        c.drawPath(shield, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE; strokeWidth = 3.2f
            shader = LinearGradient(22f, 14f, 78f, 82f, intArrayOf(
                0xFFFFFFFF.toInt(), 0xFFB9C7DA.toInt(), 0xFF7E8DA3.toInt(), 0xFFDCE7F5.toInt()), null, Shader.TileMode.CLAMP)
        })

        // Diagonal band across the shield
        c.save(); c.clipPath(shield)
        // A slanted strip wider than the shield; the clip set just before trims it to the shield's
        // outline.
        val band = Path().apply {
            moveTo(16f, 54f); lineTo(84f, 18f); lineTo(84f, 34f); lineTo(16f, 70f); close()
        }
        c.drawPath(band, p(0xAA2E6FE0.toInt()))
        c.restore()

        drawStar(c, 50f, 44f, 7f, 3f, 0xFFEAF3FF.toInt())

        // A spark travelling along the shield outline
        val measure = PathMeasure(shield, false)
        val length = measure.length
        // Skipping a zero-length outline avoids taking the remainder below by zero, which would
        // yield NaN.
        if (length > 0f) {
            val pos = FloatArray(2)
            // The spark moves 52 grid units per second and wraps at the path length; position only
            // is requested, so the tangent array is null.
            measure.getPosTan((t / 1000f * 52f) % length, pos, null)
            c.drawCircle(pos[0], pos[1], 7.5f, Paint(Paint.ANTI_ALIAS_FLAG).apply {
                shader = RadialGradient(pos[0], pos[1], 7.5f, 0xCCEAF4FF.toInt(), 0x00EAF4FF, Shader.TileMode.CLAMP)
            })
            c.drawCircle(pos[0], pos[1], 1.7f, p(0xFFFFFFFF.toInt()))
        }
    }

    /**
     * Flat top corners at x 22 and 78, with two curves meeting at the bottom point (50, 80); both
     * the fill and the clip for drawShine use it.
     */
    private fun adminShieldPath() = Path().apply {
        moveTo(50f, 16f)
        lineTo(78f, 24f); lineTo(78f, 44f)
        cubicTo(78f, 62f, 66f, 74f, 50f, 80f)
        cubicTo(34f, 74f, 22f, 62f, 22f, 44f)
        lineTo(22f, 24f); close()
    }

    /**
     * Rounded at both top and bottom: the curves leave and return to (50, 13), giving PathMeasure
     * one closed loop to trace.
     */
    private fun modShieldPath() = Path().apply {
        moveTo(50f, 13f)
        cubicTo(68f, 13f, 78f, 22f, 78f, 38f)
        lineTo(78f, 50f)
        cubicTo(78f, 66f, 66f, 77f, 50f, 82f)
        cubicTo(34f, 77f, 22f, 66f, 22f, 50f)
        lineTo(22f, 38f)
        cubicTo(22f, 22f, 32f, 13f, 50f, 13f); close()
    }

    /**
     * Clockwise full circle, used only as a clip shape.
     */
    private fun circleClip(cx: Float, cy: Float, r: Float) =
        Path().apply { addCircle(cx, cy, r, Path.Direction.CW) }

    /**
     * Ten vertices alternate between outer and inner radius, 36° apart, starting straight up at
     * -90°, so even indices are the five points; with outer 7 and cx 50, vertex 0 lies at (50, cy
     * - 7).
     */
    private fun drawStar(c: Canvas, cx: Float, cy: Float, outer: Float, inner: Float, color: Int) {
        val path = Path()
        for (i in 0 until 10) {
            val r = if (i % 2 == 0) outer else inner
            val a = -PI / 2 + i * PI / 5
            val x = cx + (r * cos(a)).toFloat()
            val y = cy + (r * sin(a)).toFloat()
            if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        path.close()
        c.drawPath(path, p(color))
        c.drawPath(path, p(0x66000000, true, 0.7f))
    }

    /** A diagonal light streak sweeping left→right on a slow cycle, clipped to the shape. */
    private fun drawShine(c: Canvas, t: Long, color: Int, clip: Path, angle: Float) {
        // 2.2 s per sweep; phase is the fraction of the cycle, from 0 to just under 1.
        val period = 2200L
        // Example: t = 1100 gives phase 0.5, so the streak centre is at -70 + 120 = 50; it runs
        // from -70 to 170, starting and ending off the grid.
        val phase = (t % period) / period.toFloat()
        val sweep = -70f + phase * 240f
        val shine = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = LinearGradient(sweep - 20f, 0f, sweep + 20f, 0f,
                intArrayOf(0x00FFFFFF, color, 0x00FFFFFF), floatArrayOf(0f, 0.5f, 1f), Shader.TileMode.CLAMP)
        }
        c.save()
        c.clipPath(clip)
        // The clip is set before the rotation, so the shape stays upright while only the streak is
        // tilted about (50, 40).
        c.rotate(angle, 50f, 40f)
        // The rectangle overhangs the grid so that, once rotated, it still covers the whole clip
        // area; the clamped transparent ends of the gradient leave everything outside the 40-unit
        // band untouched.
        c.drawRect(-20f, -20f, 120f, 120f, shine)
        c.restore()
    }

    /** The rank name at the foot of the badge, shrunk to fit the width. */
    private fun drawName(c: Canvas, text: String, color: Int) {
        // An empty name, meaning an unknown rank, draws nothing.
        if (text.isEmpty()) return
        val tp = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
            textAlign = Paint.Align.CENTER
            this.color = color
            textSize = 13f
        }
        val width = tp.measureText(text)
        // Shrinks proportionally to a maximum width of 94 units, leaving 3 on each side; a
        // 120-unit measurement gives a size of 13 × 94 / 120 ≈ 10.2.
        if (width > 94f) tp.textSize = 13f * 94f / width
        // dark outline so the name reads over any rim colour
        val outline = Paint(tp).apply {
            style = Paint.Style.STROKE; strokeWidth = 2f; this.color = 0xE6000000.toInt()
        }
        // The stroked copy is drawn first so the fill lands on top, leaving the dark edge visible
        // only around the glyphs; the baseline at y = 93 sits below the artwork.
        c.drawText(text, 50f, 93f, outline)
        c.drawText(text, 50f, 93f, tp)
    }

    // ---- live Drawable ----------------------------------------------------

    private class BadgeDrawable(
        private val rank: String,
        private val sizePx: Int,
        private val motion: Motion
    ) : Drawable() {

        /**
         * Captured once at construction, so every drawable begins its animation at t = 0, whenever
         * it was created.
         */
        private val start = SystemClock.uptimeMillis()

        override fun draw(c: Canvas) {
            // Uses uptimeMillis, which does not advance during deep sleep, so the motion resumes
            // where it stopped rather than jumping ahead.
            val t = if (motion == Motion.STATIC) 0L else SystemClock.uptimeMillis() - start
            render(rank, c, sizePx, t)
            if (motion == Motion.LIVE) {
                // Re-registers on every draw; the map's keys are weak, so registration alone does
                // not keep a drawable alive.
                live[this] = true
                // The ticker starts only for a drawable that is attached at draw time; one drawn
                // without a callback is recorded but does not start it.
                if (callback != null) ensureTicker()
            }
        }

        /**
         * Reports sizePx as its natural size, matching the scale that render applies.
         */
        override fun getIntrinsicWidth() = sizePx
        override fun getIntrinsicHeight() = sizePx
        override fun setAlpha(alpha: Int) {}
        override fun setColorFilter(colorFilter: ColorFilter?) {}
        @Suppress("DEPRECATION")
        override fun getOpacity() = PixelFormat.TRANSLUCENT
    }
}
