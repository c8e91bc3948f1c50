/*
 * Paints bubble backgrounds with Canvas calls alone, picking a shape from the kind string. draw
 * checks the bounds and dispatches to one shape method. Each shape method sets the fill shader and
 * the edge color it needs before drawing, so nothing from a previous kind carries over. A nonzero
 * color replaces a shape's default gradient with that color fading to a darker shade of it.
 * Unknown kinds draw as classic.
 */
package com.valmerix.app

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable

/**
 * Generates bubble backgrounds programmatically — no PNGs needed.
 * 6 bubble types (classic is the default; iridescent uses a rainbow fill when no color is set).
 */
class BubbleDrawable(
    private val kind: String,
    private val color: Int = 0   // ARGB user chosen color; 0 = default theme colors
) : Drawable() {

    /**
     * Shared by every shape. Its shader is replaced on each draw, so the gradient, not the paint's
     * own color, is what shows.
     */
    private val fill   = Paint(Paint.ANTI_ALIAS_FLAG)
    private val edge   = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 2f
    }

    /** Resolve fill colors: user's chosen color if set, else given defaults. */
    private fun colors(defaultTop: Int, defaultBottom: Int): Pair<Int, Int> {
        // With a user color, the top is that color and the bottom is its 0.55 shade. With color 0,
        // the shape's defaults are used unchanged.
        if (color != 0) return color to darkened(color)
        return defaultTop to defaultBottom
    }

    /** Darker shade of a color (keeps alpha) for gradient bottom. */
    private fun darkened(c: Int): Int {
        // Each RGB channel is scaled and truncated, so a channel of 200 becomes 110. Alpha is
        // copied, so a translucent choice stays translucent.
        val f = 0.55f
        return Color.argb(
            Color.alpha(c),
            (Color.red(c) * f).toInt(),
            (Color.green(c) * f).toInt(),
            (Color.blue(c) * f).toInt()
        )
    }

    companion object {
        /** kind: bubble_classic, bubble_iridescent, bubble_love, bubble_soap, bubble_thought, bubble_shout */
        fun forId(id: String, color: Int = 0) = BubbleDrawable(id, color)
    }

    /**
     * Runs from y 0 to y h with no horizontal change. CLAMP keeps the end colors beyond that
     * range.
     */
    private fun verticalGradient(w: Float, h: Float, top: Int, bottom: Int) =
        LinearGradient(
            0f, 0f, 0f, h,
            intArrayOf(top, bottom),
            floatArrayOf(0f, 1f),
            Shader.TileMode.CLAMP
        )

    /**
     * Runs diagonally from the top-left to the bottom-right corner, with six stops spaced 0.2
     * apart.
     */
    private fun rainbowGradient(w: Float, h: Float) =
        LinearGradient(
            0f, 0f, w, h,
            intArrayOf(
                0xFFE53935.toInt(), 0xFFFB8C00.toInt(), 0xFFFDD835.toInt(),
                0xFF43A047.toInt(), 0xFF1E88E5.toInt(), 0xFF8E24AA.toInt()
            ),
            floatArrayOf(0f, 0.2f, 0.4f, 0.6f, 0.8f, 1f),
            Shader.TileMode.CLAMP
        )

    override fun draw(canvas: Canvas) {
        val w = bounds.width().toFloat()
        val h = bounds.height().toFloat()
        // Empty bounds, as before setBounds is called, draw nothing.
        if (w <= 0 || h <= 0) return

        // The rainbow fill is used only for iridescent with no user color. With a user color,
        // iridescent draws exactly like classic.
        when (kind) {
            "bubble_iridescent" -> drawClassic(canvas, w, h, rainbow = color == 0)
            "bubble_soap"       -> drawSoap(canvas, w, h)
            "bubble_thought"    -> drawThought(canvas, w, h)
            "bubble_shout"      -> drawShout(canvas, w, h)
            "bubble_love"       -> drawLove(canvas, w, h)
            else                -> drawClassic(canvas, w, h, rainbow = false)
        }
    }

    // fill + stroke for rounded rect bubble body
    private fun drawClassic(canvas: Canvas, w: Float, h: Float, rainbow: Boolean) {
        // Sizes follow the height: for h = 100 the tail is 22 and the radius 32. The body is inset
        // 3 on the left, top and right but reaches the bottom edge.
        val tailSize = h * 0.22f
        val left = 3f; val top = 3f; val right = w - 3f; val bottom = h - 0f
        val radius = h * 0.32f

        val path = Path()
        path.addRoundRect(RectF(left, top, right, bottom), radius, radius, Path.Direction.CW)

        // tail — top left
        val tailX = left + radius * 0.8f
        val tailY = top
        // The tail triangle joins the body path, so one fill covers both. For h = 100 the tail tip
        // sits at (-19, -19), above and left of the body.
        path.moveTo(tailX, tailY)
        path.lineTo(left - tailSize, tailY - tailSize)
        path.lineTo(left + tailSize, tailY)
        path.close()

        if (rainbow) {
            fill.shader = rainbowGradient(w, h)
            edge.color = 0xEEFFFFFF.toInt()
        } else {
            val (top1, bot1) = colors(0xFF4FC3F7.toInt(), 0xFF0288D1.toInt())
            fill.shader = verticalGradient(w, h, top1, bot1)
            edge.color = 0xCCFFFFFF.toInt()
        }
        canvas.drawPath(path, fill)
        edge.shader = null
        // The stroke traces only the rounded rectangle, so the tail is filled but not outlined.
        canvas.drawRoundRect(RectF(left, top, right, bottom), radius, radius, edge)
    }

    // big oval with soap gradient + highlight circles inside
    private fun drawSoap(canvas: Canvas, w: Float, h: Float) {
        val (top1, bot1) = colors(0xCC7FD8FF.toInt(), 0xCC38A3E8.toInt())
        fill.shader = verticalGradient(w, h, top1, bot1)
        edge.color = 0x99FFFFFF.toInt()
        val rect = RectF(w * 0.12f, 3f, w - 3f, h * 0.92f)
        canvas.drawOval(rect, fill)
        canvas.drawOval(rect, edge)
        // inner small highlight circles
        val inner = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0x88FFFFFF.toInt()
            style = Paint.Style.STROKE
            strokeWidth = 1.5f
        }
        // For h = 100 the two highlight rings have radii 6 and 4.5 and sit near the oval's top
        // right.
        val highlightX = rect.right - h * 0.26f
        canvas.drawCircle(highlightX, rect.top + h * 0.14f, h * 0.06f, inner)
        canvas.drawCircle(highlightX + h * 0.1f, rect.top + h * 0.30f, h * 0.045f, inner)
    }

    // cloud of circles
    private fun drawThought(canvas: Canvas, w: Float, h: Float) {
        val (top1, bot1) = colors(0xFFB0BEC5.toInt(), 0xFF546E7A.toInt())
        fill.shader = verticalGradient(w, h, top1, bot1)
        edge.color = 0xCCFFFFFF.toInt()

        val body = RectF(w * 0.1f, h * 0.16f, w - 3f, h * 0.80f)
        val path = Path()
        path.addRoundRect(body, h * 0.3f, h * 0.3f, Path.Direction.CW)

        // The three bump circles are centred on the body's top edge. The body is filled after them
        // with the same gradient, so their lower halves blend in.
        val cr = h * 0.16f
        canvas.drawCircle(w * 0.24f, body.top, cr, fill)
        canvas.drawCircle(w * 0.4f, body.top - h * 0.04f, h * 0.2f, fill)
        canvas.drawCircle(w * 0.58f, body.top + h * 0.02f, cr, fill)
        canvas.drawPath(path, fill)
        canvas.drawOval(RectF(w * 0.18f, h * 0.78f, w * 0.28f, h * 1f), fill) // small bubble

        // Only the body is stroked, so the bumps and the small bubble have no outline.
        edge.shader = null
        canvas.drawRoundRect(body, h * 0.3f, h * 0.3f, edge)
    }

    // star burst with a small tail
    private fun drawShout(canvas: Canvas, w: Float, h: Float) {
        val (top1, bot1) = colors(0xFFFFD54F.toInt(), 0xFFF57C00.toInt())
        fill.shader = verticalGradient(w, h, top1, bot1)
        edge.color = 0xCCFFFFFF.toInt()

        val cx = w * 0.48f; val cy = h * 0.44f
        // R comes from the shorter side so the star fits both ways. For w 200 and h 100, R is 46,
        // centred at (96, 44).
        val R = (w.coerceAtMost(h)) * 0.46f
        val points = 18
        val path = Path()
        // 0..points gives 19 vertices in 20-degree steps. Vertex 18 lands back on vertex 0,
        // leaving 9 outer tips and 9 inner corners.
        for (i in 0..points) {
            val r = if (i % 2 == 0) R else R * 0.62f
            // Starts at -90 degrees so the first tip points straight up. i = 1 gives -70 degrees
            // at 0.62 R.
            val a = (i * Math.PI / 9 - Math.PI / 2).toFloat()
            val x = Math.cos(a.toDouble()).toFloat() * r + cx
            val y = Math.sin(a.toDouble()).toFloat() * r + cy
            if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        // After the star is filled and stroked, the small oval below it is filled as the tail,
        // with no stroke.
        path.close()
        canvas.drawPath(path, fill)
        canvas.drawPath(path, edge)
        // tail
        canvas.drawOval(RectF(cx - h * 0.10f, h * 0.80f, cx + h * 0.10f, h * 1f), fill)
    }

    // heart path
    private fun drawLove(canvas: Canvas, w: Float, h: Float) {
        val (top1, bot1) = colors(0xFFFF8A80.toInt(), 0xFFD50000.toInt())
        fill.shader = verticalGradient(w, h, top1, bot1)
        edge.color = 0xCCFFFFFF.toInt()

        val cx = w * 0.44f; val cy = h * 0.46f
        // Both curves start and end at the bottom point cy + 1.6s and meet at the top notch cy -
        // 0.55s. For a shorter side of 100, s is 30.
        val s = (w.coerceAtMost(h)) * 0.30f
        val path = Path()
        path.moveTo(cx, cy + s * 1.6f)
        path.cubicTo(cx - s * 1.8f, cy, cx - s * 1.1f, cy - s * 1.3f, cx, cy - s * 0.55f)
        // Mirrors the left lobe about cx by flipping the sign of every x offset.
        path.cubicTo(cx + s * 1.1f, cy - s * 1.3f, cx + s * 1.8f, cy, cx, cy + s * 1.6f)
        path.close()
        canvas.drawPath(path, fill)
        canvas.drawPath(path, edge)
    }

    /**
     * Alpha and color filter calls change nothing. getOpacity reports TRANSLUCENT because fills
     * and user colors can carry alpha.
     */
    override fun setAlpha(alpha: Int) {}
    override fun setColorFilter(colorFilter: ColorFilter?) {}
    @Suppress("DEPRECATION")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
