/*
 * Turns a frame id into a 320-pixel frame bitmap and keeps avatar frame views moving. frameBitmap
 * asks StoreRepository for a dynamic frame first and renders it procedurally with renderDynamic;
 * otherwise it builds a plain ring from the frame's style with renderRing. Still results go into
 * the shared frameCache through putCache, while flap frames are rendered fresh on each call.
 * startFrameAnimation keeps the animators it starts in the view's tag, and stopFrameAnimation
 * cancels them and resets the view, so the two must be paired on the same view. circle crops a
 * source bitmap to a round avatar.
 */
package com.valmerix.app

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.SweepGradient
import android.graphics.Typeface
import android.os.SystemClock
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.LinearInterpolator
import android.widget.ImageView

/** Avatar frames: dynamic store frames + built-in rings. */
object AvatarRenderer {
    /**
     * Multiplier for ring thickness, decor offsets and decor sizes, which are stored as fractions
     * of the avatar.
     */
    private const val AVATAR_PX = 160 // logical avatar size
    /**
     * Keys are "dyn:id:updatedAt" for still dynamic frames and "builtin:id" for rings; putCache
     * bounds the size.
     */
    private val frameCache = HashMap<String, Bitmap>()
    // shape options for the studio
    private val GEOMETRIC = arrayOf(
        "circle", "square", "rounded", "heart", "star5", "star6", "star8",
        "pentagon", "hexagon", "octagon", "diamond", "gem", "oval", "ovalWide",
        "drop", "shield", "moon", "flower", "cloud", "crown",
    )
    private const val AVATAR_FRACTION = 0.42f
    private const val FRAME_SCALE = 2f
    private const val CANVAS_MAX = 0.497f

    /**
     * The output side is the shorter source side, and the shader is anchored at the source origin,
     * so a 200x100 source gives a 100x100 circle of its left 100 px with transparent corners.
     */
    fun circle(bitmap: Bitmap): Bitmap {
        val size = minOf(bitmap.width, bitmap.height)
        val out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        }
        Canvas(out).drawCircle(size / 2f, size / 2f, size / 2f, paint)
        return out
    }

    /** Frame bitmap for a given frame id: dynamic store frame if present, otherwise a built-in ring. */
    fun frameBitmap(frameId: String?, flap: Float = 0f): Bitmap? {
        // Null or blank ids mean no frame and return null before any repository lookup.
        if (frameId.isNullOrBlank()) return null
        // A dynamic store frame takes priority over a built-in style with the same id.
        val dyn = StoreRepository.dynamicFrame(frameId)
        if (dyn != null) {
            if (flap == 0f) {
                // still frame → cache by id + version
                val key = "dyn:$frameId:${dyn.updatedAt}"
                frameCache[key]?.let { return it }
                // A render that throws yields null and caches nothing, so the next call tries
                // again.
                return runCatching { renderDynamic(dyn) }.getOrNull()?.let { putCache(key, it) }
            }
            // A nonzero flap gives a new bitmap on every call, so flap frames never fill the
            // cache.
            return runCatching { renderDynamic(dyn, flap) }.getOrNull() // animated flap every tick, no cache
        }
        val key = "builtin:$frameId"
        frameCache[key]?.let { return it }
        // A failed or empty style lookup returns null, and nothing is cached for this id.
        val style = runCatching { StoreRepository.frameStyle(frameId) }.getOrNull() ?: return null
        val out = runCatching { renderRing(style) }.getOrNull() ?: return null
        return putCache(key, out)
    }

    /**
     * With ringThick 0.05 the stroke is 160*0.05 = 8 px, centred at 147.2-4 = 143.2, so its outer
     * edge meets radius 147.2 (0.46 of 320); a double ring adds a white 3.6 px stroke at
     * 147.2-11.2 = 136.
     */
    private fun renderRing(s: com.valmerix.app.StoreRepository.FrameStyle): Bitmap {
        val size = 320
        val out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val c = Canvas(out)
        val cx = size / 2f
        val radius = size * 0.46f
        if (s.ringThick > 0f) {
            val w = AVATAR_PX * s.ringThick
            val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = s.ringColor; style = Paint.Style.STROKE; strokeWidth = w
            }
            c.drawCircle(cx, cx, radius - w / 2f, ring)
            if (s.doubleRing) {
                val gap = Paint(ring).apply { color = Color.WHITE; strokeWidth = w * 0.45f }
                c.drawCircle(cx, cx, radius - w * 1.4f, gap)
            }
        }
        // Decor is drawn after the ring so it sits on top.
        renderDecor(c, cx, s.decor)
        return out
    }

    private fun putCache(key: String, bmp: Bitmap): Bitmap {
        // When 49 entries exist, the next insert clears everything first, so the map never holds
        // more than 49 bitmaps.
        if (frameCache.size > 48) frameCache.clear()
        frameCache[key] = bmp
        return bmp
    }

    private fun renderDecor(c: Canvas, cx: Float, decor: List<StoreRepository.Decor>) {
        // On the 320 canvas the scale is 2, so decor x = 0.5 lands 0.5*160*2 = 160 px from the
        // centre, at the canvas edge; emoji size is AVATAR_PX*size and is not scaled.
        val scale = c.width / 2f / 80f // canvas-px per logical-px (decor x/y are in avatar coords)
        for (d in decor) drawEmoji(
            c, d.emoji, cx + d.x * AVATAR_PX * scale, cx + d.y * AVATAR_PX * scale,
            AVATAR_PX * d.size, d.color
        )
    }

    // ── dynamic frames: rings, fills, decor, wings — all procedural per the frame's
    //    own settings (colour/fill/shape/size/decor/wings).
    private fun renderDynamic(f: StoreRepository.DynamicFrame, flap: Float = 0f): Bitmap {
        // The window radius is 96, and the band thickness is ringThick and sizeScale clamped and
        // applied to the canvas.
        val size = 320
        val out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val c = Canvas(out)
        val cx = size / 2f
        // central window holds the avatar
        val hole = size * 0.3f
        val widthScale = f.sizeScale.coerceIn(0.7f, 1.35f)
        // With ringThick 0.1 and sizeScale 1, t = 32, so hole+t = 128 is clamped into 102.4..120
        // and outer = 120; the largest t is 0.16*320*1.35 ≈ 69.1.
        val t = (f.ringThick.coerceIn(0.03f, 0.16f) * size * widthScale)
        // корпус НИКОГДА не пересекает аватарную дырку — иначе рамка душит аватар
        val outer = (hole + t).coerceIn(hole + size * 0.02f, size * 0.375f)

        val ring = f.ringColor
        // Animal frames keep their shape name for AnimalArt.draw, while the band itself is drawn
        // as a circle.
        val animal = AnimalArt.isAnimal(f.shape)
        // animal frames keep a circular band; the animal is drawn on top later
        val headOval = animal && f.shape != "circle"
        val shape = if (headOval) "circle" else f.shape
        // Shape names that shapeOutline does not know fall back to a circle of the same outer
        // radius.
        val path = shapeOutline(shape, cx, cx, outer) ?: circlePath(cx, cx, outer)

        // neon glow just behind the ring
        if (f.glow) drawGlow(c, path, cx, t, f)

        // band: solid ring colour, with a gradient shader for the metal/rainbow/neon/glow styles
        val band = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.FILL; color = ring
            // Only these four styles get a shader; every other style fills flat with the ring
            // colour.
            if (f.style == "metal" || f.style == "rainbow" || f.style == "neon" || f.style == "glow") {
                shader = ringShader(f.style, ring, cx, outer)
            }
        }
        // The fill covers the whole outline, including the centre, which the CLEAR draw below then
        // removes.
        c.drawPath(path, band)

        // cut the avatar window
        val cut = Paint(Paint.ANTI_ALIAS_FLAG).apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR) }
        // CLEAR runs after the glow and band, so it also erases any glow or fill inside the window
        // and leaves it transparent for the avatar.
        c.drawCircle(cx, cx, hole, cut)
        cut.xfermode = null

        // window rim + outer highlight
        val rim = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = t * 0.4f; color = darken(ring, 0.5f) }
        // A stroke of 0.4t centred at hole+0.2t spans exactly hole..hole+0.4t, so the rim hugs the
        // window edge from outside.
        c.drawCircle(cx, cx, hole + t * 0.2f, rim)
        val hi = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = t * 0.25f; color = lighten(ring, 0.55f) }
        // The floor keeps the highlight outside the rim when outer is clamped: with t = 69.1 and
        // outer = 120, 120-10.4 = 109.6 is raised to 96+20.7 = 116.7.
        c.drawCircle(cx, cx, (outer - t * 0.15f).coerceAtLeast(hole + t * 0.3f), hi)

        // gold accent ring inside the band
        if (f.doubleRing) {
            val accent = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = t * 0.16f; color = 0xFFFFD24A.toInt() }
            // The accent sits at 0.45 of the band, just beyond the rim.
            c.drawCircle(cx, cx, hole + t * 0.45f, accent)
        }
        // extra rings (drawn outside the outer edge while they fit the canvas)
        if (shape == "circle" || shape == "none" || shape.isEmpty() || shape == "rounded") {
            val ext = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
            // Rings start 2.56 px outside the band and step 6.4 px. With outer = 120 the loop
            // draws at most six, at 122.56 to 154.56, and stops at 160.96 ≥ 159.68.
            var er = outer + size * 0.008f
            for (rc in f.extraRings) {
                if (er >= size * 0.499f) break
                ext.color = rc; ext.strokeWidth = size * 0.016f
                c.drawCircle(cx, cx, er, ext)
                er += size * 0.02f
            }
        }

        // wings: animal art, feather leaves or an 🪽 emoji pair
        val ws = effectiveWingStyle(f)
        // Animal art replaces any wing style, and it receives the flap so it can move.
        if (animal) {
            AnimalArt.draw(c, cx, cx, outer, size.toFloat(), flap, f.shape)
        } else if (ws == "feather") {
            drawFeatherWings(c, cx, outer, flap, ring)
        } else if (ws == "emoji") {
            // Each wing emoji is 76.8 px and centred 26.88 px inside the outer edge, so it
            // overlaps the band.
            val side = size * 0.24f
            val gap = side * 0.35f
            drawEmoji(c, "🪽", cx - outer + gap, cx, side)          // left wing
            drawEmoji(c, "🪽", cx + outer - gap, cx, side)          // right wing
        }

        // country badge just outside the frame edge (top, side or bottom)
        if (f.countryFlag.isNotBlank()) {
            // flag size: fits inside the canvas and is never too small
            val fsz = (size * 0.22f).coerceAtMost(size * 0.49f - outer).coerceAtLeast(size * 0.12f)
            // With outer = 120 the cap is 156.8-120 = 36.8, and the 38.4 floor then wins. The flag
            // centre sits at dist = 139.2, so a top flag lands at y = 20.8.
            val dist = outer + fsz / 2f
            // Any flagPos other than "top" or "side" puts the badge below the frame.
            val (fx, fy) = when (f.flagPos) { "top" -> cx to (cx - dist); "side" -> (cx + dist) to cx; else -> cx to (cx + dist) }
            drawEmoji(c, f.countryFlag, fx, fy, fsz)
        }
        // decor: sized from the decor's own size (bounded by the canvas), placed just outside
        // the outer edge in the direction of its x/y
        for (d in f.decor) {
            // Only the direction of x/y is used here; its length does not change how far the decor
            // sits.
            val len = kotlin.math.sqrt(d.x * d.x + d.y * d.y)
            val ux = if (len < 0.001f) 0f else d.x / len
            val uy = if (len < 0.001f) -1f else d.y / len // кольцевой «верх» по умолчанию
            // With d.size 0.1 this gives 30.4, inside the 28.8 floor and the 36.8 cap at outer =
            // 120, so the centre lands at 120+15.2 = 135.2.
            val sz = (d.size * size * 0.95f).coerceAtMost(size * 0.49f - outer).coerceAtLeast(size * 0.09f)
            val dr = outer + sz / 2f
            drawEmoji(c, d.emoji, cx + ux * dr, cx + uy * dr, sz, d.color)
        }
        return out
    }

    // ── frame animation: view transforms per motion; animal/feather frames also re-render
    //    with the current flap at most every 70 ms.
    fun startFrameAnimation(view: View, frameId: String? = null) {
        // Cancelling first keeps repeated calls from stacking animators on the same view.
        stopFrameAnimation(view)
        val dyn = if (frameId != null) {
            // A lookup that throws is treated as having no dynamic frame, so the view gets the
            // default spin.
            try { StoreRepository.dynamicFrame(frameId) } catch (e: Exception) { null }
        } else null
        // Without a dynamic frame, or with an unknown motion, the else branch below applies the
        // 9-second rotation.
        val motion = dyn?.motion ?: "spin"
        val hasAnim = dyn != null && (AnimalArt.isAnimal(dyn.shape) || effectiveWingStyle(dyn) == "feather")
        // A static frame with nothing to flap gets a fixed 1.04 scale, and no animators are stored
        // in the tag.
        if (motion == "static" && !hasAnim) { view.rotation = 0f; view.scaleX = 1.04f; view.scaleY = 1.04f; return }
        val list = mutableListOf<Animator>()
        when (motion) {
            "pulse" -> { /* scale only */ }
            "bounce" -> view.animator("translationY", -26f, 0f, duration = 400L).also { list += it }
            "float" -> view.animator("translationY", -14f, 10f, duration = 2200L, dance = true).also { list += it }
            "shake" -> view.animator("translationX", -18f, 18f, duration = 140L).also { list += it }
            "glow" -> view.animator("alpha", 0.7f, 1f, duration = 900L).also { list += it }
            "static" -> {}
            else -> ObjectAnimator.ofFloat(view, "rotation", 0f, 360f).apply {
                // The default restart repeat mode with a linear interpolator gives a steady full
                // turn every 9 s with no jump.
                duration = 9000L; repeatCount = ValueAnimator.INFINITE; interpolator = LinearInterpolator()
            }.also { list += it }
        }
        if (motion != "static") {
            // Every moving motion, "pulse" included, also breathes between 1.04 and 1.18,
            // reversing each second.
            list += view.animator("scaleX", 1.04f, 1.18f, duration = 1000L)
            list += view.animator("scaleY", 1.04f, 1.18f, duration = 1000L)
        }
        if (hasAnim) {
            // Each call gets its own timestamp, captured by the listener closure.
            var last = 0L
            val fa = ValueAnimator.ofFloat(0f, 1f).apply {
                duration = 520L; repeatCount = ValueAnimator.INFINITE; interpolator = LinearInterpolator()
                addUpdateListener {
                    val now = SystemClock.elapsedRealtime()
                    // The flap cycle is 520 ms, so the 70 ms gate allows about 7 re-renders per
                    // cycle.
                    if (now - last < 70) return@addUpdateListener // ~14 кадров/с
                    last = now
                    val flap = it.animatedValue as Float
                    // The bitmap is rendered uncached through frameBitmap; only an ImageView
                    // receives it.
                    frameBitmap(frameId, flap)?.let { bmp ->
                        if (!bmp.isRecycled && view is ImageView) view.setImageBitmap(bmp)
                    }
                }
            }
            list += fa
        }
        list.forEach { it.start() }
        // The tag holds the animator list and replaces any other tag value; stopFrameAnimation
        // reads it back.
        view.tag = list
    }

    fun stopFrameAnimation(view: View) {
        // When the tag holds no list, the view's transforms are left untouched.
        val list = view.tag as? List<*> ?: return
        list.forEach { (it as? Animator)?.cancel() }
        view.tag = null
        // The reset uses the same 1.04 base scale as the static case.
        view.rotation = 0f; view.scaleX = 1.04f; view.scaleY = 1.04f
        view.translationX = 0f; view.translationY = 0f; view.alpha = 1f
    }

    // wingStyle wins when it is a known style; otherwise the wings flag picks feather or none
    private fun effectiveWingStyle(f: StoreRepository.DynamicFrame): String = when (f.wingStyle) {
        "feather", "emoji", "none" -> f.wingStyle
        else -> if (f.wings) "feather" else "none"
    }

    // ring band shader per style — keeps colour-to-ring mapping per the style name
    private fun ringShader(style: String, c: Int, cx: Float, r: Float): Shader? = when (style) {
        "metal" -> SweepGradient(cx, cx, intArrayOf(darken(c, 0.55f), lighten(c, 0.7f), c, darken(c, 0.6f), lighten(c, 0.55f), darken(c, 0.5f)), null)
        "rainbow" -> SweepGradient(cx, cx, intArrayOf(0xFFFF3B30.toInt(), 0xFFFF9500.toInt(), 0xFFFFCC00.toInt(), 0xFF34C759.toInt(), 0xFF00C7BE.toInt(), 0xFF007AFF.toInt(), 0xFF5856D6.toInt(), 0xFFAF52DE.toInt(), 0xFFFF2D55.toInt(), 0xFFFF3B30.toInt()), null)
        "glow", "neon" -> LinearGradient(0f, cx - r, 0f, cx + r, lighten(c, 0.6f), darken(c, 0.45f), Shader.TileMode.CLAMP)
        else -> null // other styles — flat fill
    }

    // neon glow: stroke of the ring colour under heavy blur
    private fun drawGlow(c: Canvas, path: Path, cx: Float, t: Float, f: StoreRepository.DynamicFrame) {
        // A glowColor of 0 counts as unset, and the ring colour is used instead.
        val g = if (f.glowColor != 0) f.glowColor else f.ringColor
        val glow = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // withAlpha forces alpha 120 of 255. The blur radius is 1.6t plus 1.92 px on the 320
            // canvas, so t = 32 gives about 53 px.
            style = Paint.Style.STROKE; strokeWidth = t * 2.4f; color = withAlpha(g, 120)
            maskFilter = BlurMaskFilter(t * 1.6f + c.width * 0.006f, BlurMaskFilter.Blur.NORMAL)
        }
        c.drawPath(path, glow)
    }

    // feather-leaf wings at the avatar's sides (procedural, scalable)
    private fun drawFeatherWings(c: Canvas, cx: Float, r: Float, flap: Float, baseColor: Int) {
        // A flap of 0..1 runs one full sine cycle, so a flap of 0.25 gives wo = 1 and a flap of
        // 0.75 gives wo = -1.
        val wo = Math.sin(flap * 2.0 * Math.PI).toFloat()    // -1..1 wing flap cycle
        val dark = darken(baseColor, 0.4f); val light = lighten(baseColor, 0.7f)
        for (side in intArrayOf(-1, 1)) {
            val baseX = cx + side * r * 0.55f
            val baseY = cx + r * 0.02f
            for (i in 0 until 7) {                           // 7 feathers per wing
                val t = i / 6f
                // Right-side feathers fan from -70° (i = 0) to 54° (i = 6) at rest, and the flap
                // swings them ±22°. The left side uses 180 minus that angle to mirror them.
                val angle = if (side > 0) (-62f + t * 124f) - 8f + 22f * wo else 180f - ((-62f + t * 124f) - 8f + 22f * wo)
                // Middle feathers are longest: t = 0 gives 0.5+0.55*0.368 ≈ 0.70r, and t = 0.5
                // gives 1.05r.
                val len = r * (0.5f + 0.55f * Math.sin((0.12 + t * 0.76) * Math.PI).toFloat())
                val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    // The gradient runs along unrotated +x, and drawLeaf rotates the canvas, so
                    // the colour always runs dark at the base to light at the tip.
                    shader = LinearGradient(baseX, baseY, baseX + len, baseY, dark, light, Shader.TileMode.CLAMP)
                }
                drawLeaf(c, baseX, baseY, angle, len, len * 0.17f, p)
            }
        }
    }

    private fun drawLeaf(c: Canvas, x: Float, y: Float, angleDeg: Float, len: Float, wid: Float, p: Paint) {
        // The leaf is built along +x from its base and rotated about that base; save and restore
        // keep the rotation from leaking into later draws.
        c.save(); c.rotate(angleDeg, x, y)
        val path = Path().apply {
            moveTo(x, y)
            // Two quads with control points ±wid off the axis at 55% of the length form a pointed
            // lens.
            quadTo(x + len * 0.55f, y - wid, x + len, y)
            quadTo(x + len * 0.55f, y + wid, x, y)
            close()
        }
        c.drawPath(path, p); c.restore()
    }

    /**
     * Each channel moves the fraction f toward 255, so red 100 with f = 0.5 becomes 177. Color.rgb
     * returns an opaque colour whatever the input alpha was.
     */
    private fun lighten(c: Int, f: Float): Int = Color.rgb(
        ((Color.red(c) + (255 - Color.red(c)) * f).toInt()).coerceIn(0, 255),
        ((Color.green(c) + (255 - Color.green(c)) * f).toInt()).coerceIn(0, 255),
        ((Color.blue(c) + (255 - Color.blue(c)) * f).toInt()).coerceIn(0, 255)
    )

    /**
     * Each channel is scaled by 1-f, so 200 with f = 0.5 becomes 100, and the result is opaque.
     */
    private fun darken(c: Int, f: Float): Int = Color.rgb(
        (Color.red(c) * (1 - f)).toInt().coerceIn(0, 255),
        (Color.green(c) * (1 - f)).toInt().coerceIn(0, 255),
        (Color.blue(c) * (1 - f)).toInt().coerceIn(0, 255)
    )

    private fun drawEmoji(c: Canvas, emoji: String, cx: Float, cy: Float, size: Float, color: Int = Color.WHITE) {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = size; textAlign = Paint.Align.CENTER; typeface = Typeface.DEFAULT; this.color = color }
        val fm = paint.fontMetrics
        // The ascent is negative and the descent positive, so shifting the baseline by
        // -(ascent+descent)/2 centres the glyph vertically on cy.
        c.drawText(emoji, cx, cy - (fm.ascent + fm.descent) / 2f, paint)
    }

    // one emoji at distance rad from the pivot, rotated around it by angleDeg
    private fun drawEmojiRotated(c: Canvas, emoji: String, pivotX: Float, pivotY: Float, rad: Float, angleDeg: Float, size: Float) {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = size; textAlign = Paint.Align.CENTER; typeface = Typeface.DEFAULT }
        val p = c
        // The emoji is placed rad to the right of the pivot and then rotated around it, so
        // angleDeg moves it along a circle.
        p.save(); p.rotate(angleDeg, pivotX, pivotY); drawEmoji(c, emoji, pivotX + rad, pivotY, size); p.restore()
    }

    // ── shape outlines (used as ring boundary) ──
    private fun circlePath(cx: Float, cy: Float, r: Float): Path = Path().apply { addCircle(cx, cy, r, Path.Direction.CW) }

    /**
     * Vertices start at rotDeg (-90 is straight up) and are evenly spaced. Odd vertices use
     * r*star, so 10 vertices with star 0.4 give five tips at r and five notches at 0.4r; star 1
     * gives a plain polygon.
     */
    private fun regularPoly(cx: Float, cy: Float, r: Float, n: Int, rotDeg: Float = -90f, star: Float = 1f): Path {
        val p = Path()
        for (i in 0 until n) {
            val a = Math.toRadians(rotDeg + i * 360.0 / n)
            val rr = if (i % 2 == 0) r.toDouble() else (r * star).toDouble()
            val px = (cx + rr * Math.cos(a)).toFloat(); val py = (cy + rr * Math.sin(a)).toFloat()
            if (i == 0) p.moveTo(px, py) else p.lineTo(px, py)
        }
        p.close(); return p
    }

    // shortcut for an endlessly repeating, reversing ObjectAnimator
    private fun View.animator(prop: String, from: Float, to: Float, duration: Long, dance: Boolean = false) =
        android.animation.ObjectAnimator.ofFloat(this, prop, from, to).apply {
            // Reverse mode makes each property swing back and forth between from and to instead of
            // jumping.
            this.duration = duration; repeatCount = ValueAnimator.INFINITE; repeatMode = ValueAnimator.REVERSE
            if (dance) interpolator = AccelerateDecelerateInterpolator()
        }

    /**
     * Returns null for unknown kinds, and the caller then falls back to a circle. Every shape is
     * built around the centre at roughly radius r.
     */
    private fun shapeOutline(kind: String, cx: Float, cy: Float, r: Float): Path? = when (kind) {
        "none" -> circlePath(cx, cy, r)
        "circle" -> circlePath(cx, cy, r)
        "square" -> Path().apply { moveTo(cx - r, cy - r); lineTo(cx + r, cy - r); lineTo(cx + r, cy + r); lineTo(cx - r, cy + r); close() }
        "rounded" -> Path().apply {
            // The corner radius is 30% of the half-side.
            val c2 = r * 0.3f
            addRoundRect(RectF(cx - r, cy - r, cx + r, cy + r), c2, c2, Path.Direction.CW)
        }
        "diamond" -> regularPoly(cx, cy, r, 4)
        "pentagon" -> regularPoly(cx, cy, r, 5)
        "hexagon" -> regularPoly(cx, cy, r, 6)                       // points up
        "octagon" -> regularPoly(cx, cy, r, 8)
        "star5" -> regularPoly(cx, cy, r, 10, -90f, 0.4f)            // 5-point star
        "star6" -> regularPoly(cx, cy, r, 12, -90f, 0.55f)
        "star8" -> regularPoly(cx, cy, r, 16, -90f, 0.62f)
        "oval" -> Path().apply { addOval(RectF(cx - r * 0.65f, cy - r, cx + r * 0.65f, cy + r), Path.Direction.CW) }
        "ovalWide" -> Path().apply { addOval(RectF(cx - r, cy - r * 0.62f, cx + r, cy + r * 0.62f), Path.Direction.CW) }
        "heart" -> {
            val p = Path()
            val steps = 72
            // s maps 29 curve units onto 2r. At t = 0 the curve gives y = 5, the top notch, which
            // lands at cy+r-22s ≈ cy-0.52r; at t = π it gives y = -17, the bottom tip at cy+r.
            val s = (r * 2.0 / 29.0)
            for (i in 0..steps) {
                val t = i * 2 * Math.PI / steps
                val x = 16 * Math.sin(t).let { it * it * it }
                val y = 13 * Math.cos(t) - 5 * Math.cos(2 * t) - 2 * Math.cos(3 * t) - Math.cos(4 * t)
                // 29 units tall → map to 2r
                val px = (cx + x * s).toFloat()
                // Adding 17 moves the lowest y value, -17, to 0, which places it at cy + r.
                val py = (cy + r - (y + 17) * s).toFloat()
                if (i == 0) p.moveTo(px, py) else p.lineTo(px, py)
            }
            p.close(); p
        }
        "drop" -> Path().apply {                                      // teardrop point-up
            // Two mirrored cubics run from the top point down to the rounded bottom at cy+r.
            moveTo(cx, cy - r)
            cubicTo(cx + r * 0.9f, cy - r * 0.1f, cx + r * 0.55f, cy + r * 0.75f, cx, cy + r)
            cubicTo(cx - r * 0.55f, cy + r * 0.75f, cx - r * 0.9f, cy - r * 0.1f, cx, cy - r)
            close()
        }
        "shield" -> Path().apply {                                    // heraldic shield
            // The straight top edges slope from the top point to ±0.85r, and cubics curve down to
            // the point at cy+r.
            moveTo(cx, cy - r)
            lineTo(cx + r * 0.85f, cy - r * 0.55f)
            cubicTo(cx + r * 0.7f, cy + r * 0.05f, cx + r * 0.4f, cy + r * 0.6f, cx, cy + r)
            cubicTo(cx - r * 0.4f, cy + r * 0.6f, cx - r * 0.7f, cy + r * 0.05f, cx - r * 0.85f, cy - r * 0.55f)
            close()
        }
        "moon" -> Path().apply {                                      // crescent
            // outer disc
            addArc(RectF(cx - r, cy - r, cx + r, cy + r), 90f, 180f)
            // inner bite
            arcTo(RectF(cx - r * 0.25f, cy - r * 0.8f, cx + r * 0.7f, cy + r * 0.8f), 270f, -180f)
            // The contour runs over the outer left half from bottom to top. It then follows the
            // inner oval from its top through its leftmost point at cx-0.25r to its bottom, and
            // close joins back to cy+r, leaving a left-facing crescent.
            close()
        }
        "gem" -> Path().apply {                                       // faceted brilliant
            // The outline has seven vertices, with a flat bottom edge between cx-0.3r and cx+0.3r.
            moveTo(cx, cy - r)                                        // crown
            lineTo(cx + r * 0.6f, cy - r * 0.5f)
            lineTo(cx + r * 0.95f, cy + r * 0.05f)
            lineTo(cx + r * 0.3f, cy + r)
            lineTo(cx - r * 0.3f, cy + r)
            lineTo(cx - r * 0.95f, cy + r * 0.05f)
            lineTo(cx - r * 0.6f, cy - r * 0.5f)
            close()
        }
        "flower" -> regularPoly(cx, cy, r, 12, -90f, 0.78f)          // petalless daisy
        "cloud" -> Path().apply {                                     // 4 lobes
            // Four cubic lobes bulge upward, and the last segment returns along a flat base at
            // cy+0.35r.
            moveTo(cx - r, cy + r * 0.1f)
            cubicTo(cx - r, cy - r * 0.35f, cx - r * 0.6f, cy - r * 0.6f, cx - r * 0.35f, cy - r * 0.35f)
            cubicTo(cx - r * 0.25f, cy - r * 0.85f, cx + r * 0.35f, cy - r * 1f, cx + r * 0.5f, cy - r * 0.4f)
            cubicTo(cx + r * 0.75f, cy - r * 0.55f, cx + r, cy - r * 0.2f, cx + r, cy + r * 0.1f)
            cubicTo(cx + r, cy + r * 0.35f, cx + r * 0.5f, cy + r * 0.35f, cx - r, cy + r * 0.35f)
            close()
        }
        "crown" -> Path().apply {                                    // simple crown rim
            // The crown has three points, the middle one tallest at cy-0.75r, and a flat base at
            // cy+0.35r.
            moveTo(cx - r, cy + r * 0.35f)
            lineTo(cx - r * 0.7f, cy - r * 0.6f)
            lineTo(cx - r * 0.35f, cy + r * 0.1f)
            lineTo(cx, cy - r * 0.75f)
            lineTo(cx + r * 0.35f, cy + r * 0.1f)
            lineTo(cx + r * 0.7f, cy - r * 0.6f)
            lineTo(cx + r, cy + r * 0.35f)
            lineTo(cx - r, cy + r * 0.35f)
            close()
        }
        else -> null
    }

    /**
     * Keeps the RGB bits and replaces the top byte with a masked to 0..255, so 120 becomes 0x78.
     */
    private fun withAlpha(c: Int, a: Int) = (c and 0x00FFFFFF) or ((a and 0xFF) shl 24)
}
