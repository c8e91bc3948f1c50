/*
 * Draws one animated sea creature chosen by the model's id, using only Canvas paths, gradients and
 * circles, and redraws itself every animation frame while attached. Each frame, onDraw turns
 * elapsed seconds into a sine wag, looks up a Style for the id, paints the glow, then hands off to
 * the one routine for that Style's Kind. All routines share five Paint objects and set each one's
 * style, colour, width or shader before using it, so changing one routine can disturb what the
 * next stroke inherits. The frame loop starts on attach, continues only while running is true, and
 * stops on detach.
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
import kotlin.math.hypot
import kotlin.math.sin

/**
 * Animated drawing of a single sea creature. Every frame = soft glow behind the
 * creature + body art, all generated here (no image assets).
 *
 * Each [FishModel.id] maps to a [Style] (palette + [Kind]); the draw routines
 * build the body from bezier paths, paint tails/fins that wiggle on a sine,
 * add stripes/spots, outline, and animate eyes/tentacles/lure over time.
 */
class FishView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs) {

    /**
     * The setter stores the model and invalidates, so the next frame uses the new id. A null model
     * makes onDraw return before it reposts, which ends the frame loop until a later assignment
     * invalidates the view again.
     */
    var fish: FishModel? = null
        set(value) {
            field = value
            invalidate()
        }

    /**
     * onDraw has exactly one branch per value, and each branch calls its own draw routine.
     */
    private enum class Kind { FISH, SHARK, DOLPHIN, MANTA, OCTOPUS, TURTLE, ANGLER }

    /**
     * The four colours are ARGB ints. body and belly are the ends of the fill gradients, fin
     * colours fins and tints spots, and outline colours the ink strokes. drawFish reads both
     * stripes and spots, drawManta reads only spots, and every other Kind ignores both counts.
     */
    private data class Style(
        val body: Int,
        val belly: Int,
        val fin: Int,
        val outline: Int,
        val kind: Kind,
        val stripes: Int = 0,
        val spots: Int = 0,
    )

    /**
     * It runs on every frame and builds a new Style each time. Unknown ids fall back to the
     * "small" palette without stripes. "manta1" and "manta2" share one entry.
     */
    private fun styleFor(id: String): Style = when (id) {
        "small"      -> Style(0xFF26C6DA.toInt(), 0xFFB2EBF2.toInt(), 0xFF0097A7.toInt(), 0xFF004D57.toInt(), Kind.FISH, stripes = 2)
        "yellow"     -> Style(0xFFFFD54F.toInt(), 0xFFFFF8D6.toInt(), 0xFFFFB300.toInt(), 0xFF7A5A00.toInt(), Kind.FISH, stripes = 2)
        "big"        -> Style(0xFF00897B.toInt(), 0xFFB2DFDB.toInt(), 0xFF00695C.toInt(), 0xFF003A33.toInt(), Kind.FISH, spots = 4)
        "blue"       -> Style(0xFF1E88E5.toInt(), 0xFFB3E5FC.toInt(), 0xFF1565C0.toInt(), 0xFF0A3A66.toInt(), Kind.FISH, stripes = 2)
        "gold"       -> Style(0xFFFFC107.toInt(), 0xFFFFF3C4.toInt(), 0xFFFF9800.toInt(), 0xFF7A4F00.toInt(), Kind.FISH, spots = 3)
        "shark"      -> Style(0xFF8A9AA6.toInt(), 0xFFE9F1F5.toInt(), 0xFF5F707C.toInt(), 0xFF2C3A44.toInt(), Kind.SHARK)
        "clownfish"  -> Style(0xFFF57C1F.toInt(), 0xFFFFE0B2.toInt(), 0xFFE65100.toInt(), 0xFF4E2600.toInt(), Kind.FISH, stripes = 3)
        "octopus"    -> Style(0xFFB34A8C.toInt(), 0xFFE8A6CF.toInt(), 0xFF8A2F68.toInt(), 0xFF4A1638.toInt(), Kind.OCTOPUS)
        "dolphin"    -> Style(0xFF5C8FB8.toInt(), 0xFFD9ECF7.toInt(), 0xFF3D6E93.toInt(), 0xFF23445C.toInt(), Kind.DOLPHIN)
        "turtle"     -> Style(0xFF4E8A4A.toInt(), 0xFFA8D6A0.toInt(), 0xFF356030.toInt(), 0xFF1E3A1B.toInt(), Kind.TURTLE)
        "manta1",
        "manta2"     -> Style(0xFF3D5A80.toInt(), 0xFF9FB8D0.toInt(), 0xFF2A3F5C.toInt(), 0xFF16243A.toInt(), Kind.MANTA, spots = 4)
        "manta3"     -> Style(0xFF5A3D80.toInt(), 0xFFC0A8E0.toInt(), 0xFF3D2A5C.toInt(), 0xFF22163A.toInt(), Kind.MANTA, spots = 6)
        "anglerfish" -> Style(0xFF5A3A6E.toInt(), 0xFF9A7AB0.toInt(), 0xFF3A2448.toInt(), 0xFF1C1026.toInt(), Kind.ANGLER)
        else         -> Style(0xFF26C6DA.toInt(), 0xFFB2EBF2.toInt(), 0xFF0097A7.toInt(), 0xFF004D57.toInt(), Kind.FISH)
    }

    /**
     * This paint fills bodies, spots and highlights. Gradient shaders are assigned just before a
     * fill and cleared right after it, so a later flat-colour fill does not inherit a stale
     * gradient.
     */
    private val bodyPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val finPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * This paint is used for ink strokes and also, in drawTurtle, for a filled nostril. Style,
     * width, colour and cap persist between uses, so every user must set the properties it depends
     * on.
     */
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val eyePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val glowPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * Elapsed time is measured from construction, so every animation phase starts at zero when the
     * view is created.
     */
    private val start = SystemClock.uptimeMillis()
    /**
     * This flag gates the repost in onDraw. Once it is false, the current frame is the last one
     * scheduled.
     */
    private var running = true
    /**
     * This caches the scale texture together with the width and height it was built for. Only
     * drawFish reads it, and the path depends only on size, so it stays valid when the id changes.
     */
    private var scalePath: Path? = null
    private var scalePathW = 0f
    private var scalePathH = 0f

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The flag must be set back here, because detaching cleared it and a re-attached view
        // would otherwise draw one frame and stop.
        running = true
        // This kick-starts the loop, since nothing reposts until a first onDraw runs.
        postInvalidateOnAnimation()
    }

    override fun onDetachedFromWindow() {
        // Clearing the flag stops onDraw from scheduling further frames once the view has left the
        // window.
        running = false
        super.onDetachedFromWindow()
    }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        // This skips drawing before layout has given the view a size. It also skips the repost
        // below.
        if (w <= 0 || h <= 0) return
        val model = fish ?: return
        // The value is in seconds: 2500 ms after construction gives t = 2.5.
        val t = (SystemClock.uptimeMillis() - start) / 1000f
        val s = styleFor(model.id)
        // The wag swings between -1 and 1 with a period of 2π/7.5, about 0.84 s. At t = 0.21 s the
        // angle is about 1.575, close to π/2, so the wag is near 1 and tails sit at their most
        // raised or shifted position.
        val bodyWag = sin(t * 7.5f) // tail wag
        // The glow is painted first so the creature covers it.
        drawGlow(canvas, w, h, s)
        when (s.kind) {
            Kind.FISH -> drawFish(canvas, w, h, s, bodyWag)
            Kind.SHARK -> drawShark(canvas, w, h, s, bodyWag)
            Kind.DOLPHIN -> drawDolphin(canvas, w, h, s, bodyWag)
            Kind.MANTA -> drawManta(canvas, w, h, s, bodyWag)
            Kind.OCTOPUS -> drawOctopus(canvas, w, h, s, t, bodyWag)
            Kind.TURTLE -> drawTurtle(canvas, w, h, s, t, bodyWag)
            Kind.ANGLER -> drawAngler(canvas, w, h, s, t, bodyWag)
        }
        // Both early returns above skip this line, so a zero size or a null fish ends the loop
        // until something invalidates the view again.
        if (running) postInvalidateOnAnimation()
    }

    /** Translucent aura around the creature, tinted with its body colour. */
    private fun drawGlow(canvas: Canvas, w: Float, h: Float, s: Style) {
        // The glow is centred a little right of and below the middle, with a radius of 62% of the
        // width. For w = 500 the radius is 310 around x = 260, so the aura spills past the view
        // edges and is clipped there.
        val gcx = w * 0.52f
        val gcy = h * 0.52f
        val r = w * 0.62f
        // The gradient runs from the body colour at alpha 70/255 in the centre to transparent at
        // radius r. CLAMP keeps everything past r transparent.
        glowPaint.shader = RadialGradient(
            gcx, gcy, r,
            Color.argb(70, Color.red(s.body), Color.green(s.body), Color.blue(s.body)),
            Color.TRANSPARENT, Shader.TileMode.CLAMP,
        )
        canvas.drawCircle(gcx, gcy, r, glowPaint)
        glowPaint.shader = null
    }

    /**
     * Builds an axis-aligned oval bw wide and bh tall centred on (cx, cy). Fish bodies and the
     * turtle shell use it both to fill and to clip.
     */
    private fun bodyOvalPath(cx: Float, cy: Float, bw: Float, bh: Float): Path =
        Path().apply { addOval(cx - bw * 0.5f, cy - bh * 0.5f, cx + bw * 0.5f, cy + bh * 0.5f, Path.Direction.CW) }

    /** Repeating fish-scale arcs for the body texture (cached per size). */
    private fun buildScalePath(w: Float, h: Float): Path {
        // These centre and size factors must match drawFish's, or the cached scales will not line
        // up with the body they are clipped to.
        val cx = w * 0.55f
        val cy = h * 0.52f
        val bw = w * 0.6f
        val bh = h * 0.42f
        val path = Path()
        val s = bh * 0.17f
        // The result is rows of upward-bulging arcs. Rows step 0.82 of an arc's height so each row
        // overlaps the one above it, and odd rows shift by half a gap to give a brick pattern. For
        // w = 400 and h = 300, bh = 126, s ≈ 21.4 and gap = 36, which gives 7 rows of 7 arcs.
        val gap = bw * 0.15f
        var row = 0
        var y = cy - bh * 0.42f
        while (y < cy + bh * 0.44f) {
            var x = cx - bw * 0.48f + (if (row % 2 == 0) 0f else gap * 0.5f)
            while (x < cx + bw * 0.5f) {
                // Android angles run clockwise from +x with y pointing down. A start of 180° swept
                // by 180° passes through 270°, so each arc is the upper half of its box.
                path.addArc(x, y, x + gap, y + s, 180f, 180f)
                x += gap
            }
            y += s * 0.82f
            row++
        }
        return path
    }

    /** Linear blend of two colors (t=0 → a, 1 → b). */
    private fun blend(a: Int, b: Int, t: Float): Int {
        // Each channel is mixed by weight and truncated: red 0 blended with red 255 at t = 0.45
        // gives 114. t is not clamped, and Color.rgb drops both inputs' alpha, so the result is
        // always opaque.
        val inv = 1f - t
        return Color.rgb(
            (Color.red(a) * inv + Color.red(b) * t).toInt(),
            (Color.green(a) * inv + Color.green(b) * t).toInt(),
            (Color.blue(a) * inv + Color.blue(b) * t).toInt(),
        )
    }

    /** Tapered limb from the base (bx, by) to the tip (tx, ty), bowed out on
     *  both sides — used for the turtle's flippers. */
    private fun drawFlipper(canvas: Canvas, bx: Float, by: Float, tx: Float, ty: Float, fw: Float, color: Int) {
        // Builds a lens shape from base to tip. (px, py) is the unit normal to the base→tip
        // direction scaled to half the width fw. Example: base (0,0), tip (100,0), fw 20 gives px
        // = 0 and py = 10, so the path runs from (0,10) via control (55,13.5) to the tip, then via
        // (55,-13.5) back to (0,-10).
        val dx = tx - bx
        val dy = ty - by
        val len = hypot(dx, dy).coerceAtLeast(1f)
        val px = -dy / len * fw * 0.5f
        val py = dx / len * fw * 0.5f
        val flip = Path()
        flip.moveTo(bx + px, by + py)
        // mid-point fattened outward → a bowed limb, not a triangle
        val mx = bx + dx * 0.55f + px * 1.35f
        val my = by + dy * 0.55f + py * 1.35f
        flip.quadTo(mx, my, tx, ty)
        flip.quadTo(bx + dx * 0.55f - px * 1.35f, by + dy * 0.55f - py * 1.35f, bx - px, by - py)
        flip.close()
        finPaint.color = color
        canvas.drawPath(flip, finPaint)
    }

    /** Reusable eye: sclera + dark pupil + a highlight dot (anime-ish). */
    private fun drawEye(canvas: Canvas, x: Float, y: Float, r: Float, outline: Int) {
        // The pupil sits 0.16r right of centre, so eyes look toward +x where every head is drawn.
        // The highlight sits up and to the left.
        eyePaint.style = Paint.Style.FILL
        eyePaint.color = Color.WHITE
        canvas.drawCircle(x, y, r, eyePaint)
        eyePaint.color = Color.parseColor("#101418")
        canvas.drawCircle(x + r * 0.16f, y + r * 0.05f, r * 0.58f, eyePaint)
        eyePaint.color = Color.WHITE
        canvas.drawCircle(x - r * 0.16f, y - r * 0.2f, r * 0.22f, eyePaint)
        // On return, linePaint is left as a stroke in the outline colour. The mouth and gill
        // strokes that callers draw next rely on this and change only the width.
        linePaint.style = Paint.Style.STROKE
        linePaint.strokeWidth = (r * 0.18f).coerceAtLeast(1f)
        linePaint.color = outline
        canvas.drawCircle(x, y, r, linePaint)
    }

    // --- FISH: oval torso (head=+x), tail fin, dorsal, pectorals, stripes/spots

    private fun drawFish(canvas: Canvas, w: Float, h: Float, s: Style, wag: Float) {
        // Paint order gives the layering. The tail and fins go first so the body covers their
        // roots, then come the body fill, clipped stripes and spots, clipped scales, the outline,
        // the face, and finally the highlight on top.
        val cx = w * 0.55f
        val cy = h * 0.52f
        val bw = w * 0.6f
        val bh = h * 0.42f

        val body = bodyOvalPath(cx, cy, bw, bh)

        // The tail root sits at 0.4·bw left of centre, inside the oval's left edge at 0.5·bw, so
        // the body fill hides the join.
        drawTail(canvas, cx - bw * 0.4f, cy, bw, bh, s.fin, wag)

        // dorsal fin (top)
        finPaint.color = s.fin
        canvas.drawPath(Path().apply {
            moveTo(cx - bw * 0.12f, cy - bh * 0.42f)
            quadTo(cx + bw * 0.02f, cy - bh * 1.0f, cx + bw * 0.24f, cy - bh * 0.36f)
            close()
        }, finPaint)

        // ventral fin (bottom)
        canvas.drawPath(Path().apply {
            moveTo(cx + bw * 0.02f, cy + bh * 0.1f)
            quadTo(cx - bw * 0.12f, cy + bh * 0.62f, cx + bw * 0.18f, cy + bh * 0.4f)
            close()
        }, finPaint)

        // body fill — vertical light gradient
        bodyPaint.shader = LinearGradient(0f, cy - bh * 0.6f, 0f, cy + bh * 0.6f, s.body, s.belly, Shader.TileMode.CLAMP)
        canvas.drawPath(body, bodyPaint)
        bodyPaint.shader = null

        // stripes / spots clipped to the body
        if (s.stripes > 0 || s.spots > 0) {
            // The save and restore pair limits the clip to the markings, so the outline drawn
            // later is not trimmed.
            canvas.save()
            canvas.clipPath(body)
            if (s.stripes > 0) {
                linePaint.style = Paint.Style.STROKE
                linePaint.strokeWidth = (w * 0.055f).coerceAtLeast(3f)
                linePaint.color = Color.argb(235, 255, 255, 255)
                for (i in 0 until s.stripes) {
                    // Stripe i sits at cx - 0.2·bw + i·0.24·bw. With 3 stripes the offsets are
                    // -0.2, 0.04 and 0.28 of bw. Each bows toward +x and runs past the oval, so
                    // the clip trims the ends.
                    val sx = cx - bw * 0.2f + i * bw * 0.24f
                    canvas.drawPath(Path().apply {
                        moveTo(sx, cy - bh * 0.55f)
                        quadTo(sx + bw * 0.06f, cy, sx, cy + bh * 0.55f)
                    }, linePaint)
                }
            }
            if (s.spots > 0) {
                bodyPaint.style = Paint.Style.FILL
                bodyPaint.color = Color.argb(150, Color.red(s.fin), Color.green(s.fin), Color.blue(s.fin))
                for (i in 0 until s.spots) {
                    // Spots fill a grid of three per row: the column is i % 3 and the row is i /
                    // 3. With 4 spots the cells are (0,0), (1,0), (2,0) and (0,1).
                    val sx = cx - bw * 0.18f + (i % 3) * bw * 0.2f
                    val sy = cy - bh * 0.18f + (i / 3) * bh * 0.3f
                    canvas.drawCircle(sx, sy, (w * 0.035f).coerceAtLeast(2f), bodyPaint)
                }
            }
            canvas.restore()
        }

        // fish scales — overlapping arc rows over the body (cached path)
        if (scalePath == null || scalePathW != w || scalePathH != h) {
            scalePath = buildScalePath(w, h); scalePathW = w; scalePathH = h
        }
        scalePath?.let { scales ->
            canvas.save(); canvas.clipPath(body)
            linePaint.style = Paint.Style.STROKE
            // The ROUND cap set here is never reset, so later strokes on linePaint also get round
            // ends.
            linePaint.strokeCap = Paint.Cap.ROUND
            linePaint.strokeWidth = (w * 0.006f).coerceAtLeast(1f)
            linePaint.color = Color.argb(95, 255, 255, 255)        // raised top edge
            canvas.drawPath(scales, linePaint)
            linePaint.color = Color.argb(55, 0, 0, 0)              // shadow edge
            // The same arcs are redrawn in dark, shifted down by about 0.4% of the width, so each
            // light edge has a shadow under it. The shift stays inside save/restore, so the
            // outline is not moved.
            canvas.translate(0f, (w * 0.004f).coerceAtLeast(1f))
            canvas.drawPath(scales, linePaint)
            canvas.restore()
        }

        // ink outline
        linePaint.style = Paint.Style.STROKE
        linePaint.strokeWidth = (w * 0.018f).coerceAtLeast(2f)
        linePaint.color = s.outline
        canvas.drawPath(body, linePaint)

        // ink body parts: eye on the head (+x), mouth + cheek curve
        val eyeX = cx + bw * 0.3f
        drawEye(canvas, eyeX, cy - bh * 0.14f, (w * 0.055f).coerceAtLeast(3f), s.outline)
        linePaint.strokeWidth = (w * 0.012f).coerceAtLeast(2f)
        // The mouth arc sweeps 10° to 90°, the lower-right of its box. The gill arc sweeps 110° to
        // 170°, the lower-left of its box.
        canvas.drawArc(cx + bw * 0.36f, cy + bh * 0.02f, cx + bw * 0.5f, cy + bh * 0.22f, 10f, 80f, false, linePaint) // mouth smile
        canvas.drawArc(cx + bw * 0.12f, cy - bh * 0.25f, cx + bw * 0.3f, cy + bh * 0.25f, 110f, 60f, false, linePaint) // gill

        // underwater light from above
        bodyPaint.style = Paint.Style.FILL
        bodyPaint.color = Color.argb(110, 255, 255, 255)
        // The highlight is drawn after the outline, so it lies over every other body mark.
        canvas.drawOval(cx - bw * 0.2f, cy - bh * 0.3f, cx + bw * 0.18f, cy - bh * 0.1f, bodyPaint)
    }

    private fun drawTail(canvas: Canvas, baseX: Float, cy: Float, bw: Float, bh: Float, color: Int, wag: Float) {
        // The tail is a two-lobed fan. Both tips shift by the same lean, so the tail tilts up and
        // down instead of opening and closing. With bh = 126, span ≈ 73 and the lean reaches ±44,
        // so at wag = 1 the upper tip sits near cy - 29.
        val tailLen = bw * 0.3f
        val span = bh * 0.58f
        val lean = bh * 0.35f * wag
        val tail = Path().apply {
            moveTo(baseX, cy)
            // The first and last control points sit halfway between the base and the tips. The
            // middle control, 0.06·bw back toward the body, forms the notch between the lobes.
            quadTo((baseX + (baseX - tailLen)) / 2f, cy - span * 0.4f, baseX - tailLen, cy - span + lean)
            quadTo(baseX - tailLen + bw * 0.06f, cy, baseX - tailLen, cy + span + lean)
            quadTo((baseX + (baseX - tailLen)) / 2f, cy + span * 0.4f, baseX, cy)
            close()
        }
        finPaint.color = color
        canvas.drawPath(tail, finPaint)
    }

    // --- SHARK: tapered body + tall dorsal fin + gill slits ---

    private fun drawShark(canvas: Canvas, w: Float, h: Float, s: Style, wag: Float) {
        val cx = w * 0.52f
        val cy = h * 0.52f
        val bw = w * 0.74f
        val bh = h * 0.34f

        // The path starts at the nose (+x), curves over the back to the tail root, and turns the
        // tail into a straight vertical edge at -0.5·bw. Both corners of that edge move by
        // wag·0.35·bh, so the tail slides up and down as a block.
        val body = Path().apply {
            moveTo(cx + bw * 0.5f, cy - bh * 0.02f)
            cubicTo(cx + bw * 0.3f, cy - bh * 0.55f, cx - bw * 0.1f, cy - bh * 0.55f, cx - bw * 0.44f, cy - bh * 0.1f)
            lineTo(cx - bw * 0.5f, cy - bh * 0.55f + wag * bh * 0.35f)
            lineTo(cx - bw * 0.5f, cy + bh * 0.55f + wag * bh * 0.35f)
            lineTo(cx - bw * 0.44f, cy + bh * 0.1f)
            cubicTo(cx - bw * 0.1f, cy + bh * 0.62f, cx + bw * 0.3f, cy + bh * 0.5f, cx + bw * 0.5f, cy - bh * 0.02f)
            close()
        }

        // tall tapered dorsal fin
        finPaint.color = s.fin
        // The fins are drawn before the body so its fill covers their bases.
        canvas.drawPath(Path().apply {
            moveTo(cx - bw * 0.02f, cy - bh * 0.48f)
            lineTo(cx + bw * 0.1f, cy - bh * 1.05f)
            lineTo(cx + bw * 0.2f, cy - bh * 0.4f)
            close()
        }, finPaint)
        // small bottom fin
        canvas.drawPath(Path().apply {
            moveTo(cx + bw * 0.06f, cy + bh * 0.18f)
            lineTo(cx - bw * 0.1f, cy + bh * 0.75f)
            lineTo(cx + bw * 0.16f, cy + bh * 0.32f)
            close()
        }, finPaint)

        // The gradient spans ±bh, wider than the body's ±0.55·bh extent, so the body shows only
        // the middle of the colour ramp.
        bodyPaint.shader = LinearGradient(0f, cy - bh, 0f, cy + bh, s.body, s.belly, Shader.TileMode.CLAMP)
        canvas.drawPath(body, bodyPaint)
        bodyPaint.shader = null

        linePaint.style = Paint.Style.STROKE
        linePaint.strokeWidth = (w * 0.016f).coerceAtLeast(2f)
        linePaint.color = s.outline
        canvas.drawPath(body, linePaint)

        // ink: eye + gill slits + little mouth
        drawEye(canvas, cx + bw * 0.26f, cy - bh * 0.16f, (w * 0.045f).coerceAtLeast(3f), s.outline)
        linePaint.strokeWidth = (w * 0.01f).coerceAtLeast(1.5f)
        // Three slits sit at 0.1, 0.155 and 0.21 of bw right of centre. Each leans 1% of the width
        // toward -x at its lower end.
        for (i in 0 until 3) {
            val gx = cx + bw * (0.1f + i * 0.055f)
            canvas.drawLine(gx, cy - bh * 0.22f, gx - w * 0.01f, cy + bh * 0.22f, linePaint)
        }
        linePaint.strokeWidth = (w * 0.014f).coerceAtLeast(2f)
        canvas.drawLine(cx + bw * 0.42f, cy + bh * 0.05f, cx + bw * 0.5f, cy + bh * 0.02f, linePaint)
    }

    // --- DOLPHIN: streamlined whale shape + flukes + dorsal fin + smile ---

    private fun drawDolphin(canvas: Canvas, w: Float, h: Float, s: Style, wag: Float) {
        val cx = w * 0.52f
        val cy = h * 0.52f
        val bw = w * 0.72f
        val bh = h * 0.36f

        // The layout mirrors the shark's: a beak tip at +x, a flat fluke edge at -0.46·bw that
        // moves by wag·0.35·bh, and fins painted before the body.
        val body = Path().apply {
            moveTo(cx + bw * 0.5f, cy - bh * 0.05f) // beak tip
            cubicTo(cx + bw * 0.36f, cy - bh * 0.5f, cx - bw * 0.05f, cy - bh * 0.62f, cx - bw * 0.4f, cy - bh * 0.22f)
            lineTo(cx - bw * 0.46f, cy - bh * 0.62f + wag * bh * 0.35f)
            lineTo(cx - bw * 0.46f, cy + bh * 0.62f + wag * bh * 0.35f)
            lineTo(cx - bw * 0.4f, cy + bh * 0.22f)
            cubicTo(cx - bw * 0.05f, cy + bh * 0.62f, cx + bw * 0.34f, cy + bh * 0.48f, cx + bw * 0.5f, cy - bh * 0.05f)
            close()
        }

        // tall dorsal fin slightly forward
        finPaint.color = s.fin
        canvas.drawPath(Path().apply {
            moveTo(cx - bw * 0.06f, cy - bh * 0.52f)
            quadTo(cx + bw * 0.04f, cy - bh * 1.08f, cx + bw * 0.16f, cy - bh * 0.44f)
            close()
        }, finPaint)
        // side flipper
        canvas.drawPath(Path().apply {
            moveTo(cx + bw * 0.08f, cy + bh * 0.2f)
            quadTo(cx - bw * 0.08f, cy + bh * 0.72f, cx + bw * 0.18f, cy + bh * 0.34f)
            close()
        }, finPaint)

        bodyPaint.shader = LinearGradient(0f, cy - bh, 0f, cy + bh, s.body, s.belly, Shader.TileMode.CLAMP)
        canvas.drawPath(body, bodyPaint)
        bodyPaint.shader = null

        linePaint.style = Paint.Style.STROKE
        linePaint.strokeWidth = (w * 0.016f).coerceAtLeast(2f)
        linePaint.color = s.outline
        canvas.drawPath(body, linePaint)

        // ink: eye + the dolphin's signature smile
        drawEye(canvas, cx + bw * 0.28f, cy - bh * 0.16f, (w * 0.048f).coerceAtLeast(3f), s.outline)
        linePaint.strokeWidth = (w * 0.014f).coerceAtLeast(2f)
        canvas.drawLine(cx + bw * 0.4f, cy + bh * 0.06f, cx + bw * 0.5f, cy + bh * 0.02f, linePaint) // beak line
        linePaint.strokeWidth = (w * 0.012f).coerceAtLeast(2f)
        // The sweep from 200° to 320° passes 270°, the top of its box, so this stroke bows upward.
        canvas.drawArc(cx + bw * 0.42f, cy - bh * 0.1f, cx + bw * 0.56f, cy + bh * 0.06f, 200f, 120f, false, linePaint) // smile
    }

    // --- MANTA: wide wing disc with a long thin ray tail (drawn small) ---

    private fun drawManta(canvas: Canvas, w: Float, h: Float, s: Style, wag: Float) {
        val cx = w * 0.5f
        val cy = h * 0.5f
        val bw = w * 0.82f
        val bh = h * 0.66f

        // The disc runs from the right wing tip over the head to the left wing tip and back along
        // the lower lobes. Only the left tip moves, by ±0.1·bh with the wag.
        val wing = Path().apply {
            val tipX = cx + bw * 0.46f
            moveTo(tipX, cy)
            quadTo(cx + bw * 0.18f, cy - bh * 0.42f, cx, cy - bh * 0.18f)          // head/front
            quadTo(cx - bw * 0.18f, cy - bh * 0.42f, cx - bw * 0.46f, cy - bh * 0.02f + wag * bh * 0.1f) // left wing + flap
            // cephalic fins (lobes)
            quadTo(cx - bw * 0.2f, cy + bh * 0.2f, cx, cy + bh * 0.16f)
            quadTo(cx + bw * 0.2f, cy + bh * 0.2f, tipX, cy)                        // right wing
            close()
        }

        // long thin whiplash tail
        finPaint.color = s.fin
        // The tail is drawn before the disc so its root is hidden. Its far point dips by up to
        // 0.12·bh with the wag.
        canvas.drawPath(Path().apply {
            moveTo(cx - bw * 0.02f, cy + bh * 0.1f)
            lineTo(cx - bw * 0.3f, cy + bh * 0.62f + wag * bh * 0.12f)
            lineTo(cx - bw * 0.12f, cy + bh * 0.3f)
            close()
        }, finPaint)

        bodyPaint.shader = LinearGradient(0f, cy - bh * 0.5f, 0f, cy + bh * 0.5f, s.body, s.belly, Shader.TileMode.CLAMP)
        canvas.drawPath(wing, bodyPaint)
        bodyPaint.shader = null

        // spots clipped to the wing disc
        if (s.spots > 0) {
            canvas.save(); canvas.clipPath(wing)
            bodyPaint.style = Paint.Style.FILL
            bodyPaint.color = Color.argb(150, Color.red(s.fin), Color.green(s.fin), Color.blue(s.fin))
            // This uses the same three-per-row grid as drawFish, with rows 0.22·bh apart. "manta3"
            // has 6 spots, which fill two full rows.
            for (i in 0 until s.spots) {
                val sx = cx - bw * 0.2f + (i % 3) * bw * 0.2f
                val sy = cy - bh * 0.18f + (i / 3) * bh * 0.22f
                canvas.drawCircle(sx, sy, (w * 0.03f).coerceAtLeast(2f), bodyPaint)
            }
            canvas.restore()
        }

        linePaint.style = Paint.Style.STROKE
        linePaint.strokeWidth = (w * 0.016f).coerceAtLeast(2f)
        linePaint.color = s.outline
        canvas.drawPath(wing, linePaint)
        // twin ink eyes near the front lobes
        drawEye(canvas, cx + bw * 0.24f, cy - bh * 0.04f, (w * 0.04f).coerceAtLeast(2.5f), s.outline)
        drawEye(canvas, cx + bw * 0.24f, cy + bh * 0.06f, (w * 0.04f).coerceAtLeast(2.5f), s.outline)
    }

    // --- OCTOPUS: dome head + 6 swaying tentacles + big eyes ---

    private fun drawOctopus(canvas: Canvas, w: Float, h: Float, s: Style, t: Float, wag: Float) {
        val cx = w * 0.56f
        val cy = h * 0.4f
        val r = w * 0.3f

        // 6 tentacles curling down, fanning out from the centre
        linePaint.style = Paint.Style.STROKE
        linePaint.strokeCap = Paint.Cap.ROUND
        linePaint.strokeWidth = (w * 0.055f).coerceAtLeast(4f)
        linePaint.color = s.fin
        // The tentacles are drawn first so the mantle covers their roots. Their offsets are (i -
        // 2.5)/2.5 · r, which gives -1, -0.6, -0.2, 0.2, 0.6 and 1 times r. Roots spread at 0.55
        // of the offset and tips at 1.15, so they fan out.
        for (i in 0 until 6) {
            val offset = (i - 2.5f) / 2.5f * r
            // Each tentacle's sway uses phase i radians, so no two move in step. The amplitude is
            // 2% of the height and the period is 2π/2.2, about 2.9 s.
            val sway = sin(t * 2.2f + i) * h * 0.02f
            canvas.drawPath(Path().apply {
                moveTo(cx + offset * 0.55f, cy + r * 0.75f)
                // The wag shifts only the control point, so the tentacles bend sideways while
                // their roots and tips stay put.
                quadTo(cx + offset * 0.9f + wag * r * 0.1f, cy + r * 1.25f, cx + offset * 1.15f, h * 0.92f + sway)
            }, linePaint)
        }

        // dome head (the mantle)
        bodyPaint.shader = RadialGradient(cx - r * 0.25f, cy - r * 0.3f, r * 1.25f, s.belly, s.body, Shader.TileMode.CLAMP)
        canvas.drawCircle(cx, cy, r, bodyPaint)
        bodyPaint.shader = null

        linePaint.style = Paint.Style.STROKE
        linePaint.strokeWidth = (w * 0.016f).coerceAtLeast(2f)
        linePaint.color = s.outline
        canvas.drawCircle(cx, cy, r, linePaint)

        // big expressive eyes
        drawEye(canvas, cx + r * 0.34f, cy - r * 0.1f, (w * 0.055f).coerceAtLeast(3f), s.outline)
        drawEye(canvas, cx - r * 0.1f, cy - r * 0.18f, (w * 0.055f).coerceAtLeast(3f), s.outline)
    }

    // --- TURTLE: oval shell with scute seams, head on the +x side, small tail,
    //     flippers below and above the shell ---

    private fun drawTurtle(canvas: Canvas, w: Float, h: Float, s: Style, t: Float, wag: Float) {
        // Paint order: tail, rear flippers, shell, clipped seams, shell outline, neck, head, face,
        // and finally the front flippers over the shell.
        val cx = w * 0.48f
        val cy = h * 0.52f
        val bw = w * 0.6f
        val bh = h * 0.48f
        // This tone sits 45% of the way from the fin colour to the outline colour. Because blend
        // drops alpha, it is always opaque.
        val edge = blend(s.fin, s.outline, 0.45f)                     // darker tone for the rear flippers

        bodyPaint.style = Paint.Style.FILL
        finPaint.color = s.fin
        // ---- tail: small wedge off the back of the shell (-x), swinging with the wag ----
        canvas.drawPath(Path().apply {
            moveTo(cx - bw * 0.46f, cy + bh * 0.02f)
            quadTo(cx - bw * 0.62f, cy + bh * 0.06f + wag * bh * 0.04f, cx - bw * 0.74f, cy + bh * 0.01f + wag * bh * 0.07f)
            quadTo(cx - bw * 0.6f, cy + bh * 0.16f, cx - bw * 0.44f, cy + bh * 0.14f)
            close()
        }, finPaint)

        // ---- flippers tucked under the shell ----
        drawFlipper(canvas, cx - bw * 0.28f, cy + bh * 0.16f, cx - bw * 0.6f, cy + bh * 0.5f, bw * 0.13f, edge)
        drawFlipper(canvas, cx + bw * 0.2f, cy + bh * 0.08f, cx + bw * 0.44f, cy + bh * 0.54f, bw * 0.11f, edge)

        // ---- carapace ----
        val shell = bodyOvalPath(cx, cy, bw, bh)
        bodyPaint.shader = RadialGradient(cx - bw * 0.12f, cy - bh * 0.16f, bw * 0.62f, s.belly, s.body, Shader.TileMode.CLAMP)
        canvas.drawPath(shell, bodyPaint)
        bodyPaint.shader = null

        // --- scute seams clipped to the shell ---
        canvas.save(); canvas.clipPath(shell)
        // slanted long-ways seams
        linePaint.style = Paint.Style.STROKE
        linePaint.strokeWidth = (w * 0.01f).coerceAtLeast(2f)
        linePaint.color = Color.argb(170, Color.red(s.outline), Color.green(s.outline), Color.blue(s.outline))
        // Five seams start at -0.32 to 0.32 of bw and each slants 0.1·bw toward +x. They run to
        // ±0.55·bh, past the shell's ±0.5·bh, so the clip trims their ends.
        for (i in -2..2) {
            val sx = cx + bw * (i * 0.16f)
            canvas.drawLine(sx, cy - bh * 0.55f, sx + bw * 0.1f, cy + bh * 0.55f, linePaint)
        }
        // cross-ways seams
        for (i in -1..1) {
            val ly = cy + bh * (i * 0.24f)
            canvas.drawLine(cx - bw * 0.55f, ly, cx + bw * 0.55f, ly - bh * 0.08f, linePaint)
        }
        bodyPaint.style = Paint.Style.FILL
        bodyPaint.color = Color.argb(60, 255, 255, 255)
        // The highlight is drawn inside the clip so it cannot spill past the shell.
        canvas.drawOval(cx - bw * 0.32f, cy - bh * 0.34f, cx + bw * 0.1f, cy - bh * 0.1f, bodyPaint)
        canvas.restore()

        // shell outline
        linePaint.style = Paint.Style.STROKE
        linePaint.strokeWidth = (w * 0.02f).coerceAtLeast(2f)
        linePaint.color = s.outline
        canvas.drawPath(shell, linePaint)

        // ---- neck reaching out of the shell front (+x) ----
        bodyPaint.style = Paint.Style.FILL
        bodyPaint.shader = LinearGradient(0f, cy - bh * 0.2f, 0f, cy + bh * 0.2f, s.body, s.belly, Shader.TileMode.CLAMP)
        canvas.drawPath(Path().apply {
            moveTo(cx + bw * 0.34f, cy - bh * 0.12f)
            quadTo(cx + bw * 0.5f, cy - bh * 0.2f, cx + bw * 0.58f, cy - bh * 0.1f)
            lineTo(cx + bw * 0.58f, cy + bh * 0.16f)
            quadTo(cx + bw * 0.48f, cy + bh * 0.22f, cx + bw * 0.34f, cy + bh * 0.14f)
            close()
        }, bodyPaint)
        bodyPaint.shader = null

        // ---- head ----
        bodyPaint.shader = LinearGradient(0f, cy - bh * 0.28f, 0f, cy + bh * 0.2f, s.belly, s.body, Shader.TileMode.CLAMP)
        canvas.drawOval(cx + bw * 0.48f, cy - bh * 0.28f, cx + bw * 0.76f, cy + bh * 0.2f, bodyPaint)
        bodyPaint.shader = null
        linePaint.style = Paint.Style.STROKE
        linePaint.strokeWidth = (w * 0.016f).coerceAtLeast(2f)
        linePaint.color = s.outline
        canvas.drawOval(cx + bw * 0.48f, cy - bh * 0.28f, cx + bw * 0.76f, cy + bh * 0.2f, linePaint)

        // ---- head details: eye + smiling mouth + nostril ----
        drawEye(canvas, cx + bw * 0.66f, cy - bh * 0.1f, (w * 0.038f).coerceAtLeast(2.5f), s.outline)
        linePaint.strokeWidth = (w * 0.01f).coerceAtLeast(1.5f)
        canvas.drawArc(cx + bw * 0.64f, cy - bh * 0.02f, cx + bw * 0.76f, cy + bh * 0.1f, 10f, 80f, false, linePaint) // beak smile
        // linePaint is left as a fill after this. The flippers that follow use finPaint, and every
        // routine resets linePaint's style before stroking.
        linePaint.style = Paint.Style.FILL
        linePaint.color = s.outline
        canvas.drawCircle(cx + bw * 0.71f, cy - bh * 0.06f, (w * 0.008f).coerceAtLeast(1.5f), linePaint) // nostril

        // swim flippers over the shell, flapping in phase with the wag
        val flap = wag * bh * 0.03f
        drawFlipper(canvas, cx + bw * 0.18f, cy + bh * 0.16f, cx + bw * 0.3f, cy + bh * 0.68f + flap, bw * 0.17f, s.fin)
        drawFlipper(canvas, cx - bw * 0.18f, cy + bh * 0.24f, cx - bw * 0.46f, cy + bh * 0.66f + flap, bw * 0.15f, s.fin)
    }

    // --- ANGLERFISH: big dark sphere body + glowing lure on a rod + jagged teeth ---

    private fun drawAngler(canvas: Canvas, w: Float, h: Float, s: Style, t: Float, wag: Float) {
        // Paint order: the lure on its rod, the back fin, the round body, the mouth, the teeth,
        // and last the eye.
        val cx = w * 0.52f
        val cy = h * 0.55f
        val r = w * 0.32f

        // glowing lure — rod rising from the top of the body, its bend swaying
        linePaint.style = Paint.Style.STROKE
        linePaint.strokeWidth = (w * 0.014f).coerceAtLeast(2f)
        linePaint.color = s.fin
        val rod = Path().apply {
            moveTo(cx + r * 0.15f, cy - r * 0.85f)
            // Only the rod's bend sways, by ±0.1·r with a period of 2π/1.6, about 3.9 s. The rod's
            // end point and the lure stay fixed.
            val bendX = cx + r * 0.55f + sin(t * 1.6f) * r * 0.1f
            quadTo(bendX, cy - r * 1.55f, cx + r * 0.8f, cy - r * 1.25f)
        }
        canvas.drawPath(rod, linePaint)
        val lureX = cx + r * 0.8f
        val lureY = cy - r * 1.25f
        eyePaint.style = Paint.Style.FILL
        eyePaint.color = Color.argb(90, 255, 240, 160)
        // A wider translucent halo is painted under a smaller opaque bulb to make the lure look
        // lit.
        canvas.drawCircle(lureX, lureY, r * 0.28f, eyePaint)       // lure halo
        eyePaint.color = Color.parseColor("#FFF3B0")
        canvas.drawCircle(lureX, lureY, r * 0.16f, eyePaint)       // bright bulb

        // tiny fins on the back
        finPaint.color = s.fin
        // The back fin has two lobes on the -x side, and both lobe tips move by wag·0.1·r.
        canvas.drawPath(Path().apply {
            moveTo(cx - r * 0.75f, cy)
            quadTo(cx - r * 1.3f, cy - r * 0.55f + wag * r * 0.1f, cx - r * 1.3f, cy - r * 0.1f)
            quadTo(cx - r * 1.1f, cy, cx - r * 1.3f, cy + r * 0.45f + wag * r * 0.1f)
            quadTo(cx - r * 0.95f, cy + r * 0.2f, cx - r * 0.75f, cy)
            close()
        }, finPaint)

        // huge globular body with subtle light top
        bodyPaint.shader = RadialGradient(cx - r * 0.2f, cy - r * 0.25f, r * 1.3f, s.belly, s.body, Shader.TileMode.CLAMP)
        canvas.drawCircle(cx, cy, r, bodyPaint)
        bodyPaint.shader = null
        linePaint.style = Paint.Style.STROKE
        linePaint.strokeWidth = (w * 0.016f).coerceAtLeast(2f)
        linePaint.color = s.outline
        canvas.drawCircle(cx, cy, r, linePaint)

        // wide jagged maw + teeth
        val mouth = Path().apply {
            moveTo(cx + r * 0.35f, cy + r * 0.05f)
            quadTo(cx + r * 0.85f, cy + r * 0.15f, cx + r * 0.55f, cy + r * 0.62f)
            quadTo(cx + r * 0.3f, cy + r * 0.4f, cx + r * 0.35f, cy + r * 0.05f)
            close()
        }
        bodyPaint.style = Paint.Style.FILL
        bodyPaint.color = Color.parseColor("#2A0E1A")
        canvas.drawPath(mouth, bodyPaint)
        // teeth
        linePaint.style = Paint.Style.STROKE
        linePaint.strokeWidth = (w * 0.01f).coerceAtLeast(1.5f)
        linePaint.color = Color.WHITE
        // The teeth step 0.1·r right and 0.03·r down along the mouth's upper edge. Each is a short
        // stroke slanting down and slightly toward +x.
        for (i in 0 until 4) {
            val tx = cx + r * (0.42f + i * 0.1f)
            val ty = cy + r * (0.14f + i * 0.03f)
            canvas.drawLine(tx, ty, tx + r * 0.04f, ty + r * 0.12f, linePaint)
        }

        // the lone huge eye
        drawEye(canvas, cx + r * 0.3f, cy - r * 0.3f, (w * 0.05f).coerceAtLeast(3f), s.outline)
    }
}
