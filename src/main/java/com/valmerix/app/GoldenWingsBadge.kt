/*
 * Loads a bundled SVG badge once, parses it into a small element tree, and draws that tree onto an
 * Android Canvas with optional time-driven animation. The first render call does the parsing: the
 * asset becomes El nodes, a second pass indexes gradients and clip paths by id, and shape paths
 * are cached per element on first draw. Rendering scales the 512-unit view box to the requested
 * pixel size, then walks the tree recursively, passing down inherited alpha and the caller's
 * motion mode, time and level. Special group ids get extra handling: wings are scaled and rotated,
 * a sheen band sweeps, and the level group is replaced by text. The Drawable and Bitmap entry
 * points both render through the same path.
 */
package com.valmerix.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.SystemClock
import android.util.Xml
import java.io.StringReader
import kotlin.math.max
import kotlin.math.sin
import org.xmlpull.v1.XmlPullParser

/**
 * Renders the "Golden King Wings" VIP badge from its SVG asset onto an Android `Canvas`.
 *
 * Only the SVG subset used by the asset is supported (groups, paths, basic shapes,
 * linear/radial gradients, clip paths and simple transforms); `<filter>` elements
 * are ignored.
 *
 * Usage:
 *   GoldenWingsBadge.render(context, canvas, sizePx, motion, timeMs)   // draw into a Canvas
 *   GoldenWingsBadge.drawable(context, sizePx, motion)                 // animated Drawable
 *   GoldenWingsBadge.bitmap(context, sizePx, Motion.STATIC, 0L)        // static Bitmap
 *
 * Assets:
 *   app/src/main/assets/badges/golden_king_wings_vip.svg
 */
object GoldenWingsBadge {

    private const val ASSET = "badges/golden_king_wings_vip.svg"

    /**
     * Set only after a full parse and collect pass, so later calls skip re-reading the asset.
     */
    private var parsed = false
    /**
     * Outermost element of the parsed document; stays null until the first START_TAG has been
     * read.
     */
    private var rootEl: El? = null
    /**
     * Gradient definitions keyed by element id; a later definition with the same id overwrites an
     * earlier one.
     */
    private val gradients = HashMap<String, Grad>()
    /**
     * Clip-path elements keyed by id; their children are turned into a Path on every lookup.
     */
    private val clipPaths = HashMap<String, El>()
    /**
     * El does not override equals or hashCode, so each element instance gets its own entry and its
     * path is built only once. The cached Path is shared between draws, so callers must only read
     * it.
     */
    private val pathCache = HashMap<El, Path>()

    // -- minimal SVG node model ------------------------------------------------

    class El(val tag: String, val attrs: MutableMap<String, String>) {
        // Filled in document order by the parser, which is also the order they are painted.
        val children = ArrayList<El>()
        val id: String? get() = attrs["id"]
    }

    /**
     * a to d are fractions of the shape's bounding box, mapped to pixels in shaderOf; for radial
     * gradients, d is unused.
     */
    class Grad(
        val radial: Boolean,
        val stops: List<Pair<Float, Int>>, // offset, ARGB int (with opacity)
        val a: Float, val b: Float, val c: Float, val d: Float, // linear: x1,y1,x2,y2  radial: cx,cy,r
    )

    /**
     * LIVE turns on flapping, the sheen sweep and the whole-badge pulse together; STATIC turns
     * them all off.
     */
    enum class Motion { STATIC, FLAP, SHINE, PULSE, LIVE }

    // -- parsing ---------------------------------------------------------------

    @Synchronized
    private fun ensureParsed(context: Context) {
        // Synchronized, so concurrent first calls parse only once; later calls return here without
        // touching the asset.
        if (parsed && rootEl != null) return
        val xml = context.assets.open(ASSET).use { String(it.readBytes(), Charsets.UTF_8) }
        val parser = Xml.newPullParser()
        // Namespace processing is off, so prefixed attribute names are stored as raw strings such
        // as "xlink:href".
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
        parser.setInput(StringReader(xml))
        val stack = ArrayList<El>()
        var event = parser.eventType
        while (event != XmlPullParser.END_DOCUMENT) {
            when (event) {
                XmlPullParser.START_TAG -> {
                    val attrs = HashMap<String, String>()
                    for (i in 0 until parser.attributeCount) {
                        attrs[parser.getAttributeName(i)] = parser.getAttributeValue(i)
                    }
                    val el = El(parser.name, attrs)
                    // The stack holds the open elements, so each new element becomes a child of
                    // the innermost open one; the first one becomes the root.
                    if (stack.isEmpty()) rootEl = el else stack[stack.size - 1].children.add(el)
                    stack.add(el)
                }
                // Popping on END_TAG closes the current element, so following siblings attach to
                // its parent.
                XmlPullParser.END_TAG -> if (stack.isNotEmpty()) stack.removeAt(stack.size - 1)
            }
            event = parser.next()
        }
        // Indexing runs after the tree is complete, so gradients inside <defs> are found wherever
        // they appear.
        rootEl?.let { collect(it) }
        parsed = true
    }

    private fun collect(el: El) {
        when (el.tag) {
            "linearGradient" -> el.id?.let { gradients[it] = readGrad(el, radial = false) }
            "radialGradient" -> el.id?.let { gradients[it] = readGrad(el, radial = true) }
            "clipPath" -> el.id?.let { clipPaths[it] = el }
        }
        // Recurses into every element, including children of gradients and clip paths.
        for (c in el.children) collect(c)
    }

    private fun readGrad(el: El, radial: Boolean): Grad {
        val stops = ArrayList<Pair<Float, Int>>()
        for (s in el.children) {
            if (s.tag != "stop") continue
            // Offsets outside the range are clamped: "150%" becomes 1 and "-0.2" becomes 0.
            val off = parseFraction(s.attrs["offset"]).coerceIn(0f, 1f)
            val rgb = s.attrs["stop-color"]?.let { parseColor(it) } ?: Color.BLACK
            val stopOpacity = (s.attrs["stop-opacity"]?.toFloatOrNull() ?: 1f).coerceIn(0f, 1f)
            // Alpha comes only from stop-opacity. The mask on the next line drops any alpha in the
            // stop colour, so 0.5 gives 127 in the top byte.
            val alpha = (stopOpacity * 255).toInt()
            stops.add(off to ((alpha shl 24) or (rgb and 0xFFFFFF)))
        }
        // A gradient with no stop elements is treated as a single opaque black stop.
        if (stops.isEmpty()) stops.add(0f to Color.BLACK)
        // Sorting comes before padding, so the padding checks below see the true first and last
        // offsets.
        stops.sortBy { it.first }
        // ensure gradient spans the full [0,1] so edges are solid
        if (stops.first().first > 0f) stops.add(0, 0f to stops.first().second)
        if (stops.last().first < 1f) stops.add(1f to stops.last().second)
        // a single stop degenerates the shader; duplicate it
        if (stops.size == 1) stops.add(1f to stops.first().second)
        // Missing attributes fall back to the values written here: centre 0.5, 0.5 and radius 0.5
        // for radial gradients, and a left-to-right line from 0,0 to 1,0 for linear ones.
        return if (radial) {
            Grad(
                true, stops,
                parseFraction(el.attrs["cx"] ?: "0.5"),
                parseFraction(el.attrs["cy"] ?: "0.5"),
                parseFraction(el.attrs["r"] ?: "0.5"),
                0f,
            )
        } else {
            Grad(
                false, stops,
                parseFraction(el.attrs["x1"] ?: "0"), parseFraction(el.attrs["y1"] ?: "0"),
                parseFraction(el.attrs["x2"] ?: "1"), parseFraction(el.attrs["y2"] ?: "0"),
            )
        }
    }

    /** "50%" -> 0.5, "0.5" -> 0.5 */
    private fun parseFraction(raw: String?): Float {
        // A missing value gives 0, and so does unparsable text such as "abc%".
        if (raw == null) return 0f
        val s = raw.trim()
        // Only a trailing percent sign is removed before dividing, so "25%" gives 0.25 and " 0.25
        // " gives the same after trimming.
        return if (s.endsWith("%")) (s.dropLast(1).toFloatOrNull() ?: 0f) / 100f
        else (s.toFloatOrNull() ?: 0f)
    }

    private fun parseColor(raw: String): Int {
        val s = raw.trim()
        // "none" becomes fully transparent, so a fill or stroke of none would leave no visible
        // paint.
        if (s.equals("none", true)) return Color.TRANSPARENT
        if (s.startsWith("#")) {
            var hex = s.substring(1)
            try {
                return when (hex.length) {
                    // Short hex digits are doubled by multiplying by 17: "#f80" gives 0xFF, 0x88,
                    // 0x00.
                    3 -> Color.rgb(
                        Character.digit(hex[0], 16) * 17,
                        Character.digit(hex[1], 16) * 17,
                        Character.digit(hex[2], 16) * 17,
                    )
                    6 -> Color.rgb(
                        hex.substring(0, 2).toInt(16),
                        hex.substring(2, 4).toInt(16),
                        hex.substring(4, 6).toInt(16),
                    )
                    // Eight hex digits are read alpha first, so "#80FF0000" gives alpha 0x80 with
                    // red 0xFF.
                    8 -> Color.argb(
                        hex.substring(0, 2).toInt(16),
                        hex.substring(2, 4).toInt(16),
                        hex.substring(4, 6).toInt(16),
                        hex.substring(6, 8).toInt(16),
                    )
                    else -> Color.BLACK
                }
            } catch (_: Exception) {
                // A malformed hex string makes substring or toInt throw, and the result falls back
                // to opaque black.
                return Color.BLACK
            }
        }
        // named colour fallbacks
        return when (s.lowercase()) {
            "red" -> Color.RED
            "white" -> Color.WHITE
            else -> Color.BLACK
        }
    }

    // -- rendering -------------------------------------------------------------

    /** Draw the badge into [canvas] at [sizePx] square, honouring [motion] for [timeMs]. */
    fun render(context: Context, canvas: Canvas, sizePx: Int, motion: Motion, timeMs: Long, level: Int = 10) {
        // Parsing is lazy, so the first render also pays for reading the asset.
        ensureParsed(context)
        val root = rootEl ?: return
        // Balanced by restore at the end, so the caller's canvas matrix comes back unchanged.
        canvas.save()
        // Maps view-box units to pixels: a 128 px badge gives s = 0.25.
        val s = sizePx / VIEW.toFloat()
        canvas.scale(s, s)
        if (motion == Motion.PULSE || motion == Motion.LIVE) {
            // Breathing pulse with 4.5% amplitude and a 1 s period, centred on 256,256, the middle
            // of the view box. At t = 250 ms, k = 1.045.
            val k = 1f + 0.045f * sin(2.0 * Math.PI * (timeMs / 1000.0)).toFloat()
            canvas.scale(k, k, 256f, 256f)
        }
        drawNode(canvas, root, 1f, motion, timeMs, level)
        canvas.restore()
    }

    /** Re-usable animated drawable for ImageView/layouts. */
    fun drawable(context: Context, sizePx: Int, motion: Motion, level: Int = 10): Drawable =
        GoldenWingsDrawable(context.applicationContext, sizePx, motion, level)

    /** One-shot rendering into a fresh ARGB_8888 bitmap. */
    fun bitmap(context: Context, sizePx: Int, motion: Motion, timeMs: Long, level: Int = 10): Bitmap {
        val bmp = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
        render(context, Canvas(bmp), sizePx, motion, timeMs, level)
        return bmp
    }

    /**
     * Group opacity is multiplied into inAlpha and passed to the children. Only drawShape and
     * drawLevelText check the final value.
     */
    private fun drawNode(canvas: Canvas, el: El, inAlpha: Float, motion: Motion, t: Long, level: Int) {
        when (el.tag) {
            "svg", "g" -> {
                // the level group is drawn as text instead of its children
                if (el.id == "vip_text") {
                    // The level text uses the inherited alpha, and the group's own transform and
                    // children are skipped.
                    drawLevelText(canvas, level, inAlpha)
                    return
                }
                val flap = motion == Motion.FLAP || motion == Motion.LIVE
                val shine = motion == Motion.SHINE || motion == Motion.LIVE
                canvas.save()
                // The transform is applied before the clip, so the clip path is read in the
                // group's own coordinates.
                applyTransform(canvas, el.attrs["transform"])

                val clipId = el.attrs["clip-path"]
                // An unknown clip id leaves the group unclipped.
                if (clipId != null) clipPathOf(clipId)?.let { canvas.clipPath(it) }

                var alpha = inAlpha * (el.attrs["opacity"]?.toFloatOrNull() ?: 1f)
                when (el.id) {
                    "shine" -> {
                        // animated sheen band over the masked region; hidden when not animating
                        if (shine) {
                            val period = 2200f
                            // Phase goes from 0 to 1 every 2.2 s. At t = 1100 ms, ph = 0.5, so the
                            // band shifts 130 units right at alpha 0.85.
                            val ph = (t % 2200L) / period
                            val sweep = -220f + ph * 700f
                            canvas.translate(sweep, 0f)
                            // This replaces the inherited alpha rather than multiplying into it.
                            alpha = shineAlpha(ph)
                        } else {
                            // A zero alpha makes every shape under the sheen skip itself in
                            // drawShape.
                            alpha = 0f
                        }
                    }
                    "left_wing" -> {
                        val scale = wingScale(level)
                        // Scaling runs for every motion mode, STATIC included. Rotation is added
                        // after it about the same anchor, so the wing root stays in place.
                        canvas.scale(scale, scale, LEFT_ANCHOR_X, PIVOT_Y)
                        if (flap) canvas.rotate(-wingAngle(t), LEFT_ANCHOR_X, PIVOT_Y)
                    }
                    "right_wing" -> {
                        val scale = wingScale(level)
                        canvas.scale(scale, scale, RIGHT_ANCHOR_X, PIVOT_Y)
                        if (flap) canvas.rotate(wingAngle(t), RIGHT_ANCHOR_X, PIVOT_Y)
                    }
                }
                // Sibling groups do not affect each other, because each one saves and restores the
                // canvas around its children.
                for (c in el.children) drawNode(canvas, c, alpha, motion, t, level)
                canvas.restore()
            }
            "path", "ellipse", "circle", "rect" -> drawShape(canvas, el, inAlpha)
        }
    }

    // Wing pivot points in the 512-unit view box.
    private const val PIVOT_Y = 246f
    private const val LEFT_ANCHOR_X = 120f
    private const val RIGHT_ANCHOR_X = 392f

    /** Wing size grows linearly from half size at level 1 to full size at level 10. */
    private fun wingScale(level: Int): Float {
        val clamped = level.coerceIn(1, 10)
        // The slope 0.5/9 takes level 1 to 0.5 and level 10 to 1.0, and level 4 gives about 0.667.
        // Levels outside 1 to 10 are clamped first.
        return (clamped - 1) * 0.055555556f + 0.5f
    }

    /** Draws the level number (1..99): a dark outline, then a gold gradient fill. */
    private fun drawLevelText(canvas: Canvas, level: Int, alpha: Float) {
        val motionAlpha = alpha.coerceIn(0f, 1f)
        // Below this threshold the text is skipped, which covers a sheen or opacity of zero.
        if (motionAlpha <= 0.001f) return
        // Clamping keeps the label to one or two digits, so it fits the fixed 112-unit size.
        val text = level.coerceIn(1, 99).toString()

        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            textAlign = Paint.Align.CENTER
            textSize = 112f
        }

        paint.apply {
            style = Paint.Style.STROKE
            strokeJoin = Paint.Join.ROUND
            strokeWidth = 13f
            color = Color.argb((210 * motionAlpha).toInt(), 0x2A, 0x18, 0x00)
        }
        // The outline is drawn first, so the fill drawn afterwards at the same position covers its
        // inner half and leaves a border outside.
        canvas.drawText(text, 256f, 330f, paint)

        paint.apply {
            style = Paint.Style.FILL
            // Gradient coordinates are fixed in view-box units, spanning the text box around the
            // 256,330 baseline.
            shader = LinearGradient(
                164f, 236f, 346f, 350f,
                intArrayOf(0xFFFFF8D8.toInt(), 0xFFFFD95E.toInt(), 0xFFD4AF37.toInt(),
                    0xFFA9791F.toInt(), 0xFFF7E08A.toInt()),
                floatArrayOf(0f, 0.22f, 0.50f, 0.74f, 1f),
                Shader.TileMode.CLAMP,
            )
            // This alpha is set after the shader, so it scales the gradient's colours as well.
            this.alpha = (motionAlpha * 255).toInt()
        }
        canvas.drawText(text, 256f, 330f, paint)
    }

    /** Wing flap angle in degrees; +out one way, back the other. */
    private fun wingAngle(t: Long): Float {
        val ph = (t / 1000.0) * 2.0 * Math.PI
        // The amplitude is 12 degrees with a period of about 909 ms (1000 / 1.1). The two wings
        // use opposite signs, so they rotate in mirror image.
        return (12.0 * sin(ph * 1.1)).toFloat()
    }

    /** Sheen alpha: 0 at the sweep edges, bright mid-sweep (triangle envelope). */
    private fun shineAlpha(ph: Float): Float {
        val edge = 0.15f
        val tri = when {
            ph < edge -> ph / edge
            // The envelope ramps over the first and last 15% of the sweep: ph = 0.05 gives 0.333 ×
            // 0.85 ≈ 0.283, and ph = 0.9 gives the same.
            ph > 0.85f -> (1f - ph) / edge
            else -> 1f
        }
        return (tri.coerceIn(0f, 1f) * 0.85f)
    }

    private fun drawShape(canvas: Canvas, el: El, inAlpha: Float) {
        // The element's own opacity multiplies the inherited alpha from the enclosing groups.
        val opacity = inAlpha * (el.attrs["opacity"]?.toFloatOrNull() ?: 1f)
        if (opacity <= 0.001f) return
        // The path is built in the element's local coordinates, before its transform is applied,
        // so its bounds match the gradient's bounding-box units.
        val path = pathOf(el)
        canvas.save()
        applyTransform(canvas, el.attrs["transform"])

        // gradients are mapped onto the shape's bounding box (0..1)
        val bounds = RectF().also { path.computeBounds(it, true) }

        // A fill is painted only when the element carries an explicit fill attribute.
        el.attrs["fill"]?.let { fill ->
            if (!fill.equals("none", true)) {
                val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
                applyPaint(paint, fill, bounds, opacity)
                canvas.drawPath(path, paint)
            }
        }
        // The stroke is drawn after the fill, so it sits on top. The width stays in view-box units
        // and scales with the canvas.
        el.attrs["stroke"]?.let { stroke ->
            if (!stroke.equals("none", true)) {
                val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
                paint.strokeWidth = el.attrs["stroke-width"]?.toFloatOrNull() ?: 1f
                paint.strokeCap = when (el.attrs["stroke-linecap"]) {
                    "round" -> Paint.Cap.ROUND
                    "square" -> Paint.Cap.SQUARE
                    else -> Paint.Cap.BUTT
                }
                paint.strokeJoin = when (el.attrs["stroke-linejoin"]) {
                    "round" -> Paint.Join.ROUND
                    "bevel" -> Paint.Join.BEVEL
                    else -> Paint.Join.MITER
                }
                applyPaint(paint, stroke, bounds, opacity)
                canvas.drawPath(path, paint)
            }
        }
        canvas.restore()
    }

    /**
     * An alpha above 1 is clamped here, so it cannot overflow the 0 to 255 range.
     */
    private fun applyPaint(paint: Paint, value: String, bounds: RectF, alpha: Float) {
        val a = alpha.coerceIn(0f, 1f)
        if (value.startsWith("url(")) {
            // "url(#gold)" gives the id "gold", with the text after '#' cut at ')'.
            val id = value.substringAfter('#').substringBefore(')')
            val grad = gradients[id]
            if (grad != null) {
                paint.shader = shaderOf(grad, bounds)
                // The shader carries the stop colours, and the paint alpha then scales all of them
                // by the element's opacity.
                paint.alpha = (a * 255).toInt()
            } else {
                paint.color = Color.TRANSPARENT // missing gradient: draw nothing
            }
        } else {
            val color = parseColor(value)
            val srcA = Color.alpha(color)
            // Existing colour alpha is multiplied: "#80FF0000" at opacity 0.5 gives alpha 64.
            paint.color = Color.argb((a * srcA).toInt(), Color.red(color), Color.green(color), Color.blue(color))
        }
    }

    private fun shaderOf(g: Grad, b: RectF): Shader {
        // Degenerate bounds, such as a horizontal line with zero height, use 1 so that the
        // fraction mapping still returns finite coordinates.
        val w = if (b.width() > 0f) b.width() else 1f
        val h = if (b.height() > 0f) b.height() else 1f
        val colors = IntArray(g.stops.size)
        val positions = FloatArray(g.stops.size)
        for (i in g.stops.indices) {
            positions[i] = g.stops[i].first
            colors[i] = g.stops[i].second
        }
        return if (g.radial) {
            val cx = b.left + g.a * w
            val cy = b.top + g.b * h
            // The radius scales with the larger side: a 200 by 100 box with r = 0.5 gives a radius
            // of 100. It is never less than 1.
            val r = (max(w, h) * g.c).coerceAtLeast(1f)
            RadialGradient(cx, cy, r, colors, positions, Shader.TileMode.CLAMP)
        } else {
            // With bounds left = 100 and width = 200, x1 = 0 and x2 = 1 make the gradient run from
            // x = 100 to x = 300.
            LinearGradient(
                b.left + g.a * w, b.top + g.b * h,
                b.left + g.c * w, b.top + g.d * h,
                colors, positions, Shader.TileMode.CLAMP,
            )
        }
    }

    // -- clip paths ------------------------------------------------------------

    private fun clipPathOf(ref: String): Path? {
        // The lookup works with both "url(#id)" and a bare "#id".
        val id = ref.substringAfter('#').substringBefore(')')
        val clip = clipPaths[id] ?: return null
        // Children are added into one path, so the clip covers everything they enclose. Other
        // element types inside the clip are ignored.
        val out = Path()
        for (c in clip.children) {
            when (c.tag) {
                "rect" -> out.addRoundRect(rectF(c), rectRadius(c), rectRadius(c), Path.Direction.CW)
                "path" -> out.addPath(parsePath(c.attrs["d"] ?: ""))
                "circle" -> out.addOval(circleRect(c), Path.Direction.CW)
            }
        }
        return out
    }

    // -- shapes ---------------------------------------------------------------

    private fun pathOf(el: El): Path = pathCache.getOrPut(el) {
        // This runs only on a cache miss. Tags other than rect, circle and ellipse are read from
        // the d attribute, and an element without d gets an empty path.
        when (el.tag) {
            "rect" -> Path().apply { addRoundRect(rectF(el), rectRadius(el), rectRadius(el), Path.Direction.CW) }
            "circle" -> Path().apply { addOval(circleRect(el), Path.Direction.CW) }
            "ellipse" -> {
                val cx = el.attrs["cx"]?.toFloatOrNull() ?: 0f
                val cy = el.attrs["cy"]?.toFloatOrNull() ?: 0f
                val rx = el.attrs["rx"]?.toFloatOrNull() ?: 0f
                val ry = el.attrs["ry"]?.toFloatOrNull() ?: 0f
                Path().apply { addOval(RectF(cx - rx, cy - ry, cx + rx, cy + ry), Path.Direction.CW) }
            }
            else -> parsePath(el.attrs["d"] ?: "")
        }
    }

    /**
     * A missing width or height gives a zero-size rectangle at x, y.
     */
    private fun rectF(el: El) = RectF(
        el.attrs["x"]?.toFloatOrNull() ?: 0f,
        el.attrs["y"]?.toFloatOrNull() ?: 0f,
        (el.attrs["x"]?.toFloatOrNull() ?: 0f) + (el.attrs["width"]?.toFloatOrNull() ?: 0f),
        (el.attrs["y"]?.toFloatOrNull() ?: 0f) + (el.attrs["height"]?.toFloatOrNull() ?: 0f),
    )

    private fun circleRect(el: El): RectF {
        val cx = el.attrs["cx"]?.toFloatOrNull() ?: 0f
        val cy = el.attrs["cy"]?.toFloatOrNull() ?: 0f
        val r = el.attrs["r"]?.toFloatOrNull() ?: 0f
        return RectF(cx - r, cy - r, cx + r, cy + r)
    }

    /**
     * One radius is used for both corners' x and y, with rx taking precedence over ry.
     */
    private fun rectRadius(el: El): Float = el.attrs["rx"]?.toFloatOrNull() ?: el.attrs["ry"]?.toFloatOrNull() ?: 0f

    // -- transforms -----------------------------------------------------------

    private fun applyTransform(canvas: Canvas, transform: String?) {
        // Transforms are applied in order of appearance. Each canvas call multiplies into the
        // current matrix, so the leftmost transform ends up outermost, as in SVG.
        if (transform.isNullOrBlank()) return
        val re = Regex("(translate|rotate|scale|matrix|skewX|skewY)\\s*\\(([^)]*)\\)")
        for (m in re.findAll(transform)) {
            val name = m.groupValues[1]
            val args = m.groupValues[2].trim()
                .split(Regex("[\\s,]+")).filter { it.isNotEmpty() }
                .map { it.toFloatOrNull() ?: 0f }
            when (name) {
                "translate" -> canvas.translate(args.getOrElse(0) { 0f }, args.getOrElse(1) { 0f })
                "scale" -> {
                    val sx = args.getOrElse(0) { 1f }
                    // A single argument scales both axes equally.
                    canvas.scale(sx, args.getOrElse(1) { sx })
                }
                "rotate" -> if (args.size >= 3) {
                    // The three-argument form rotates about the given centre point.
                    canvas.rotate(args[0], args[1], args[2])
                } else {
                    canvas.rotate(args.getOrElse(0) { 0f })
                }
                "matrix" -> if (args.size >= 6) {
                    val mtx = Matrix()
                    // SVG lists a, b, c, d, e, f column by column. Android's setValues expects
                    // rows, giving a c e / b d f / 0 0 1.
                    mtx.setValues(floatArrayOf(args[0], args[2], args[4], args[1], args[3], args[5], 0f, 0f, 1f))
                    canvas.concat(mtx)
                }
                "skewX", "skewY" -> Unit // skew is not supported
            }
        }
    }

    // -- path `d` parser ------------------------------------------------------

    private val tokenRe = Regex("([MmLlHhVvCcSsQqTtZz])|(-?\\d*\\.?\\d+(?:[eE][-+]?\\d+)?)")

    private fun parsePath(d: String): Path {
        val path = Path()
        if (d.isBlank()) return path
        // The number pattern splits packed runs: "10-5" gives 10 and -5, and "1.5.5" gives 1.5 and
        // .5.
        val tokens = tokenRe.findAll(d).map { it.value }.toList()
        var i = 0
        var cx = 0f; var cy = 0f
        var startX = 0f; var startY = 0f
        var lastCtrlX = 0f; var lastCtrlY = 0f
        var lastCmd = ' '
        var cmd = ' '
        // Each call consumes one number token and advances the shared index.
        fun next(): Float = tokens[i++].toFloat()

        while (i < tokens.size) {
            val tok = tokens[i]
            // A number in command position repeats the previous command, so "L 1 2 3 4" draws two
            // line segments.
            if (tok.length == 1 && tok[0].isLetter()) {
                cmd = tok[0]; i++
            } else {
                // implicit repeat; numeric run after moveto = lineto
                cmd = when (cmd) {
                    'M' -> 'L'
                    'm' -> 'l'
                    else -> cmd
                }
            }
            // For relative commands, every coordinate below is offset from the current point
            // before it is used.
            val rel = cmd.isLowerCase()
            val u = Character.toUpperCase(cmd)
            when (u) {
                'M' -> {
                    var x = next(); var y = next()
                    if (rel) { x += cx; y += cy }
                    // The subpath start is recorded so that Z can return the current point to it.
                    path.moveTo(x, y); cx = x; cy = y; startX = x; startY = y
                }
                'L' -> {
                    var x = next(); var y = next()
                    if (rel) { x += cx; y += cy }
                    path.lineTo(x, y); cx = x; cy = y
                }
                'H' -> {
                    var x = next(); if (rel) x += cx
                    path.lineTo(x, cy); cx = x
                }
                'V' -> {
                    var y = next(); if (rel) y += cy
                    path.lineTo(cx, y); cy = y
                }
                'C' -> {
                    var x1 = next(); var y1 = next()
                    var x2 = next(); var y2 = next()
                    var x = next(); var y = next()
                    if (rel) { x1 += cx; y1 += cy; x2 += cx; y2 += cy; x += cx; y += cy }
                    path.cubicTo(x1, y1, x2, y2, x, y)
                    lastCtrlX = x2; lastCtrlY = y2; cx = x; cy = y
                }
                'S' -> {
                    var x2 = next(); var y2 = next()
                    var x = next(); var y = next()
                    val prev = Character.toUpperCase(lastCmd)
                    // The first control point is the previous second control point reflected
                    // through the current point. After a curve that ended at 10,10 with control
                    // 8,6, this gives 12,14. Otherwise it is the current point.
                    val x1 = if (prev == 'C' || prev == 'S') 2 * cx - lastCtrlX else cx
                    val y1 = if (prev == 'C' || prev == 'S') 2 * cy - lastCtrlY else cy
                    if (rel) { x2 += cx; y2 += cy; x += cx; y += cy }
                    path.cubicTo(x1, y1, x2, y2, x, y)
                    lastCtrlX = x2; lastCtrlY = y2; cx = x; cy = y
                }
                'Q' -> {
                    var x1 = next(); var y1 = next()
                    var x = next(); var y = next()
                    if (rel) { x1 += cx; y1 += cy; x += cx; y += cy }
                    path.quadTo(x1, y1, x, y)
                    lastCtrlX = x1; lastCtrlY = y1; cx = x; cy = y
                }
                'T' -> {
                    var x = next(); var y = next()
                    val prev = Character.toUpperCase(lastCmd)
                    // Reflection works as in S, but is limited to a preceding Q or T, and the
                    // reflected point is stored for a following T.
                    val x1 = if (prev == 'Q' || prev == 'T') 2 * cx - lastCtrlX else cx
                    val y1 = if (prev == 'Q' || prev == 'T') 2 * cy - lastCtrlY else cy
                    if (rel) { x += cx; y += cy }
                    path.quadTo(x1, y1, x, y)
                    lastCtrlX = x1; lastCtrlY = y1; cx = x; cy = y
                }
                'Z' -> { path.close(); cx = startX; cy = startY }
            }
            // The value recorded here is the command after any implicit M-to-L change, so the next
            // S or T checks against the command that was actually drawn.
            lastCmd = cmd
        }
        return path
    }

    /**
     * Size of the square view box that render maps onto sizePx.
     */
    private const val VIEW = 512

    /**
     * Each instance owns an offscreen bitmap at the requested size. Every frame is rendered there
     * and then stretched into the drawable's bounds.
     */
    private class GoldenWingsDrawable(
        private val context: Context,
        private val sizePx: Int,
        private val motion: Motion,
        private val badgeLevel: Int,
    ) : Drawable() {
        private val bmp: Bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
        private val canvas = Canvas(bmp)
        /**
         * Animation time is measured from construction, so each instance starts its cycles at
         * phase 0.
         */
        private val start = SystemClock.uptimeMillis()

        override fun draw(c: Canvas) {
            val t = SystemClock.uptimeMillis() - start
            // The bitmap is cleared before each render, because render paints over whatever the
            // previous frame left.
            bmp.eraseColor(Color.TRANSPARENT)
            render(context, canvas, sizePx, motion, t, badgeLevel)
            c.drawBitmap(bmp, null, bounds, null)
            // Non-static modes ask for another draw straight away, which keeps the animation
            // running as long as a host keeps drawing.
            if (motion != Motion.STATIC) invalidateSelf()
        }

        override fun setAlpha(alpha: Int) {}
        override fun setColorFilter(colorFilter: ColorFilter?) {}

        @Deprecated("Deprecated in Java")
        @Suppress("DEPRECATION")
        override fun getOpacity(): Int = android.graphics.PixelFormat.TRANSLUCENT

        /**
         * Intrinsic size is the bitmap size, so wrap_content layouts lay the badge out at sizePx.
         */
        override fun getIntrinsicWidth(): Int = sizePx
        override fun getIntrinsicHeight(): Int = sizePx
    }
}
