package com.valmerix.app

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Typeface
import kotlin.math.sin

/**
 * Procedural Canvas art for the wild animal kinds. Beasts get a swinging tail (with an
 * optional tuft, stripes or spots) under a tilting emoji head; birds get a fanned body, two
 * flapping feathered wings and a round head with a beak and moving pupils.
 */
object AnimalArt {
    // Head emoji, tail colours and tail markings of one beast kind.
    private data class Beast(
        val emoji: String,
        val fur: Int,
        val dark: Int,
        val tuft: Boolean,
        val stripes: Boolean,
        val spots: Boolean,
    )

    /**
     * The map keeps insertion order, so KINDS lists the beasts after the birds in this order.
     */
    private val BEASTS: Map<String, Beast> = linkedMapOf(
        "lion"    to Beast("🦁", 0xFFC8862B.toInt(), 0xFF6B4416.toInt(), tuft = true, stripes = false, spots = false),
        "tiger"   to Beast("🐯", 0xFFE0862B.toInt(), 0xFF3A2A12.toInt(), tuft = false, stripes = true, spots = false),
        "wolf"    to Beast("🐺", 0xFF8B96A8.toInt(), 0xFF46505F.toInt(), tuft = true, stripes = false, spots = false),
        "cheetah" to Beast("🐆", 0xFFD9A441.toInt(), 0xFF3A2A12.toInt(), tuft = false, stripes = false, spots = true),
        "bear"    to Beast("🐻", 0xFF8A5A2B.toInt(), 0xFF432916.toInt(), tuft = false, stripes = false, spots = false),
    )

    private val BIRDS: Set<String> = setOf("falcon", "eagle")

    /** Every kind this object can draw: the birds followed by the beasts. */
    val KINDS: Set<String> = BIRDS + BEASTS.keys

    /** Whether [shape] is one of the animal [KINDS]. */
    fun isAnimal(shape: String?): Boolean = shape != null && KINDS.contains(shape)

    /**
     * Draw [kind] around ([cx], [cy]) at scale [size]; [flap] is the animation phase in [0,1].
     * Unknown kinds draw nothing.
     */
    fun draw(
        canvas: Canvas, cx: Float, cy: Float, radius: Float, size: Float, flap: Float,
        kind: String,
    ) {
        // One value of flap in [0,1] covers one full sine cycle. For example, flap 0.25 gives
        // phase π/2, where sin is 1 and bob, tilt and flap are at their peak.
        val phase = Math.PI.toFloat() * 2f * flap
        // Beasts are checked first and birds go through the when, so an unknown kind matches
        // neither and draws nothing.
        val beast = BEASTS[kind]
        if (beast != null) {
            drawBeast(canvas, cx, cy, size, phase, beast)
            return
        }
        when (kind) {
            "falcon" -> drawBird(canvas, cx, cy, size, phase, head = 0xFF9A9186.toInt(),
                beak = 0xFFE8B04B.toInt(), wing = 0xFF6E6555.toInt())
            "eagle" -> drawBird(canvas, cx, cy, size, phase, head = 0xFFF4F4F4.toInt(),
                beak = 0xFFF2A93B.toInt(), wing = 0xFF6B5641.toInt())
        }
    }

    /**
     * The tail is drawn before the head so the emoji covers the tail's base.
     */
    private fun drawBeast(canvas: Canvas, cx: Float, cy: Float, blob: Float, phase: Float, b: Beast) {
        val bob = sin(phase) * blob * 0.012f
        val tilt = sin(phase) * 6f
        // The extra 1 radian makes the tail swing lag behind the head's bob.
        val sway = sin(phase + 1f) * blob * 0.035f
        // Tail: a curve from the hip down to a swinging tip.
        val baseX = cx - 0.3f * blob
        val baseY = cy + 0.16f * blob
        val tipX = baseX - 0.06f * blob
        // With blob 100, the base sits at (cx-30, cy+16) and the tip at (cx-36, cy+38+sway).
        val tipY = 0.22f * blob + baseY + sway
        val tail = Path().apply {
            moveTo(baseX, baseY)
            cubicTo(baseX - 0.15f * blob, baseY - blob * 0.05f + sway,
                baseX - 0.16f * blob, 0.15f * blob + baseY + sway, tipX, tipY)
        }
        val tailP = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = b.fur
            style = Paint.Style.STROKE
            strokeWidth = 0.055f * blob
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
        }
        canvas.drawPath(tail, tailP)
        if (b.tuft) {
            val tuftP = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = b.dark }
            canvas.drawCircle(tipX, tipY, blob * 0.05f, tuftP)
        }
        if (b.stripes) {
            val stripeP = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = b.dark
                style = Paint.Style.STROKE
                strokeWidth = blob * 0.035f
                strokeCap = Paint.Cap.ROUND
            }
            // Stripe and spot centres lie at fractions of the straight base-to-tip line, not along
            // the curve.
            for (t in floatArrayOf(0.35f, 0.62f, 0.86f)) {
                val x = (tipX - baseX) * t + baseX
                val y = baseY + (tipY - baseY) * t
                val dx = 0.03f * blob
                val dy = 0.02f * blob
                canvas.drawLine(x - dx, y - dy, x + dx, y + dy, stripeP)
            }
        }
        if (b.spots) {
            val spotP = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = b.dark }
            for (t in floatArrayOf(0.4f, 0.7f)) {
                canvas.drawCircle((tipX - baseX) * t + baseX, (tipY - baseY) * t + baseY, 0.016f * blob, spotP)
            }
        }
        // Head: the species emoji, bobbing and tilting with the phase.
        val headY = cy - 0.385f * blob + bob
        // Save and restore keep the tilt on the head alone.
        canvas.save()
        canvas.rotate(tilt, cx, headY)
        drawEmoji(canvas, b.emoji, cx, headY, blob * 0.19f)
        canvas.restore()
    }

    private fun drawBird(
        canvas: Canvas, cx: Float, cy: Float, blob: Float, phase: Float,
        head: Int, beak: Int, wing: Int,
    ) {
        val bob = sin(phase) * blob * 0.01f
        val tilt = sin(phase) * 5f
        // Body: five feathers fanned below the head, swaying with the phase.
        val bodyCy = cy + 0.3f * blob
        // The angles i*13 fan the feathers from -26° to +26°, plus up to ±6° of sway. Kotlin's %
        // gives 0 for -2, 0 and 2, so the outer and centre feathers use the plain colour and ±1
        // the darker one.
        for (i in -2..2) {
            canvas.save()
            canvas.rotate(i * 13f + sin(phase) * 6f, cx, bodyCy)
            val bodyR = Path().apply {
                moveTo(cx, bodyCy)
                cubicTo(cx - blob * 0.05f, bodyCy + 0.07f * blob,
                    cx - blob * 0.03f, bodyCy + blob * 0.13f, cx, bodyCy + 0.17f * blob)
                cubicTo(cx + blob * 0.03f, bodyCy + blob * 0.13f,
                    cx + blob * 0.05f, bodyCy + 0.07f * blob, cx, bodyCy)
                close()
            }
            val bodyP = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = if (i % 2 == 0) wing else darken(wing, 0.2f) }
            canvas.drawPath(bodyR, bodyP)
            canvas.restore()
        }
        // Wings, anchored at the shoulders.
        val shX = blob * 0.34f
        val shY = cy - blob * 0.03f
        // The wings are drawn after the body so they overlap it, and before the head so the head
        // stays on top.
        drawWing(canvas, cx - shX, shY, dir = -1f, blob, phase, wing)
        drawWing(canvas, cx + shX, shY, dir = 1f, blob, phase, wing)
        // Head, bobbing and tilting with the phase.
        val eyeCy = cy - 0.37f * blob + bob
        val eyeR = 0.085f * blob
        canvas.save()
        canvas.rotate(tilt, cx, eyeCy)
        val headP = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = head }
        canvas.drawCircle(cx, eyeCy, eyeR, headP)
        // Beak: a triangle pointing up.
        val beakT = Path().apply {
            // The tip is 1.35 eyeR above the centre, outside the head circle. The base is at 0.55
            // eyeR, inside it.
            moveTo(cx, eyeCy - 1.35f * eyeR)
            lineTo(cx - 0.36f * eyeR, eyeCy - 0.55f * eyeR)
            lineTo(0.36f * eyeR + cx, eyeCy - 0.55f * eyeR)
            close()
        }
        val beakP = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = beak }
        canvas.drawPath(beakT, beakP)
        // Two white discs with dark pupils that shift sideways with the phase.
        val puX = sin(phase) * eyeR * 0.16f
        for (side in intArrayOf(-1, 1)) {
            val ex = side * eyeR * 0.46f + cx
            val ey = eyeCy - 0.12f * eyeR
            val eyeW = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFFFFFF.toInt() }
            canvas.drawCircle(ex, ey, 0.26f * eyeR, eyeW)
            val eyeK = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF1E2A33.toInt() }
            canvas.drawCircle(ex + puX, ey, eyeR * 0.13f, eyeK)
        }
        canvas.restore()
    }

    private fun drawWing(
        canvas: Canvas, shX: Float, shY: Float, dir: Float, blob: Float, phase: Float,
        color: Int,
    ) {
        // Flap: rotate the wing about the shoulder; dir mirrors left/right.
        val flap = (sin(phase) * 26f + 18f) * dir
        // 4 stacked feather blades from the shoulder, fanning outward (alternating tones).
        for (i in 0..3) {
            canvas.save()
            // The total angle is dir*(i*11 + sin*26 + 18). For the right wing's last blade it
            // swings between 25° and 77°.
            canvas.rotate(dir * i * 11f + flap, shX, shY)
            val h = 0.022f * blob
            // L carries dir's sign, so left blades extend leftward. Lengths run 0.12, 0.098, 0.076
            // and 0.054 blob.
            val L = (0.12f - i * 0.022f) * blob * dir
            val mid = 0.5f * L + shX
            val feather = Path().apply {
                moveTo(shX, shY)
                quadTo(mid, shY - h, L + shX, shY)
                quadTo(mid, h + shY, shX, shY)
                close()
            }
            // Inside apply the parameter color shadows Paint's property, so this.color is needed
            // to set the paint.
            val fp = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = if (i % 2 == 0) color else darken(color, 0.2f) }
            canvas.drawPath(feather, fp)
            canvas.restore()
        }
    }

    // Draws [emoji] centred on ([cx], [cy]).
    private fun drawEmoji(canvas: Canvas, emoji: String, cx: Float, cy: Float, textSize: Float) {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.textSize = textSize
        paint.textAlign = Paint.Align.CENTER
        paint.typeface = Typeface.DEFAULT
        val fm = paint.fontMetrics
        // ascent is negative, so this moves the baseline to centre the glyph. With ascent -19 and
        // descent 5, the baseline is at cy+7.
        canvas.drawText(emoji, cx, cy - (fm.ascent + fm.descent) / 2f, paint)
    }

    /**
     * This scales each channel by 1-amount and returns an opaque colour. With amount 0.2, 0x6E6555
     * becomes red 88, green 80, blue 68.
     */
    private fun darken(color: Int, amount: Float): Int {
        val r = (Color.red(color) * (1 - amount)).toInt().coerceIn(0, 255)
        val g = (Color.green(color) * (1 - amount)).toInt().coerceIn(0, 255)
        val b = (Color.blue(color) * (1 - amount)).toInt().coerceIn(0, 255)
        return Color.rgb(r, g, b)
    }
}
