package com.valmerix.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View
import kotlin.math.cos
import kotlin.math.min

/**
 * عجلة دوارة مرسومة يدوياً على Canvas — بدون أي صور.
 *
 * ترسم [slices] كقطاعات متساوية بغض النظر عن الأوزان. داخل كل قطاع يظهر
 * الرمز وتحته النص المختصر أو اسم الشريحة.
 */
class WheelView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val sliceP = Paint(Paint.ANTI_ALIAS_FLAG)
    private val lineP = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = 1.2f.dp; color = Color.argb(90, 255, 255, 255)
    }
    private val ringP = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = 5f.dp; color = Color.parseColor("#FACC15")
    }
    private val hubP = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#0B1220") }
    private val textP = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER; typeface = android.graphics.Typeface.DEFAULT_BOLD
        color = Color.WHITE; setShadowLayer(2f.dp, 0f, 1f.dp, Color.argb(180, 0, 0, 0))
    }
    private val emojiP = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER; color = Color.WHITE
        setShadowLayer(2f.dp, 0f, 1f.dp, Color.argb(160, 0, 0, 0))
    }

    var slices: List<com.valmerix.app.WheelSlice> = emptyList()
        set(v) { field = v; invalidate() }

    private val oval = RectF()

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = MeasureSpec.getSize(widthMeasureSpec)
        val h = MeasureSpec.getSize(heightMeasureSpec)
        // When the height spec gives zero, the width alone sets the size, so the view is always a
        // square.
        val size = if (h == 0) w else minOf(w, h)
        setMeasuredDimension(size, size)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val cx = width / 2f
        val cy = height / 2f
        // The 8dp inset keeps the 5dp outer ring, whose stroke is centred on r, inside the view;
        // views under about 16dp draw nothing.
        val r = min(width, height) / 2f - 8f.dp
        if (r <= 0f) return
        oval.set(cx - r, cy - r, cx + r, cy + r)
        val n = slices.size
        if (n == 0) {
            // sliceP is shared with the slice loop, so its style and colour are set again on each
            // draw.
            sliceP.style = Paint.Style.FILL; sliceP.color = Color.parseColor("#111827")
            canvas.drawCircle(cx, cy, r, sliceP)
            textP.textSize = 15f.dp
            canvas.drawText("...", cx, cy, textP)
            return
        }
        val sweep = 360f / n
        // قطع متساوية تماماً + خط فاصل بين كل قطعتين
        for (i in 0 until n) {
            val s = slices[i]
            // The first slice starts at 12 o'clock (-90°), and Canvas angles run clockwise.
            val start = -90f + i * sweep
            sliceP.style = Paint.Style.FILL; sliceP.color = s.color
            canvas.drawArc(oval, start, sweep, true, sliceP)
            // One divider is drawn at each slice's end edge; the last one ends at 270°, on the
            // first slice's start, so every boundary gets exactly one line.
            val e = start + sweep
            canvas.drawLine(cx, cy, cx + cos(Math.toRadians(e.toDouble())).toFloat() * r,
                cy + Math.sin(Math.toRadians(e.toDouble())).toFloat() * r, lineP)
        }
        // الرموز والنصوص بحجم ثابت؛ كل شريحة تُرسم في منتصف قطاعها بعد تدوير اللوحة حول المركز
        val emojiSize = 22f.dp
        val smallSize = 13f.dp
        emojiP.textSize = emojiSize
        textP.textSize = smallSize
        for (i in 0 until n) {
            val s = slices[i]
            // mid has no -90 offset because the text is placed straight above the centre, which is
            // already -90°; with 4 slices the first mid is 45°.
            val mid = i * sweep + sweep / 2f
            canvas.save()
            canvas.rotate(mid, cx, cy) // التدوير حول المركز بحيث يقع النص فوق المركز داخل القطاع
            // The 0.36 × size shift moves the emoji baseline down so the glyph sits near 0.64 r.
            canvas.drawText(s.emoji, cx, cy - r * 0.64f + emojiSize * 0.36f, emojiP)
            canvas.drawText(if (s.short.isNotBlank()) s.short else s.label, cx, cy - r * 0.43f, textP)
            canvas.restore()
        }
        // الحافة الخارجية: إطار ذهبي سميك يحيط بالقطع
        canvas.drawCircle(cx, cy, r, ringP)
        // دائرة المركز الداكنة بإطار ذهبي أرفع، ثم إعادة سماكة الإطار الأصلية
        val hubR = r * 0.20f
        canvas.drawCircle(cx, cy, hubR, hubP)
        // ringP is shared with the outer ring, so its 5dp stroke is put back for the next onDraw.
        ringP.strokeWidth = 2.5f.dp
        canvas.drawCircle(cx, cy, hubR, ringP)
        ringP.strokeWidth = 5f.dp
    }

    private val Float.dp: Float get() = this * resources.displayMetrics.density
}
