/*
 * Shows a server-driven daily prize wheel. On resume it fetches the wheel status, draws the slices
 * and the last prize, and either enables the spin button or starts a once-per-second countdown
 * adjusted to the server clock. A spin posts to the server, which chooses the prize. The wheel
 * then animates onto that slice and reloads the status when the animation ends. The spinning and
 * canSpin flags together control the button, the ticker and the result text.
 */
package com.valmerix.app

import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.animation.DecelerateInterpolator
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.valmerix.app.rv.RvHttp
import com.valmerix.app.rv.RvJson
import java.util.Locale

class DailyWheelActivity : AppCompatActivity() {

    private lateinit var wheelView: WheelView
    private lateinit var tvStatus: TextView
    lateinit var tvResult: TextView
    private lateinit var btnSpin: Button

    /**
     * Bound to the main looper so the ticker can update views directly; onPause removes its
     * pending callbacks.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Fallback colours, chosen by slice index modulo the list size, when the server sends no
     * usable colour.
     */
    private val colors = listOf("#2E7D32", "#1565C0", "#6A1B9A", "#AD1457", "#EF6C00", "#00838F", "#4527A0", "#C62828")

    private var slices: List<WheelSlice> = emptyList()
    /**
     * Added to device time by nowAdjusted; for example, a server 5000 ms ahead gives 5000.
     */
    private var clockOffset = 0L
    private var nextSpinAt = 0L
    private var canSpin = false
    var spinning = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_daily_wheel)
        wheelView = findViewById(R.id.wheelView); tvStatus = findViewById(R.id.tvWheelStatus)
        tvResult = findViewById(R.id.tvWheelResult); btnSpin = findViewById(R.id.btnSpin)
        findViewById<TextView>(R.id.btnBack).setOnClickListener { finish() }
        btnSpin.setOnClickListener { spin() }
    }

    override fun onResume() { super.onResume(); loadStatus() }
    override fun onPause() { handler.removeCallbacks(ticker); super.onPause() }

    fun loadStatus() {
        RvHttp.asyncResult({ RvHttp.get("/wheel/status") }, { r ->
            if (!r.ok) { tvStatus.text = jsonError(r.body) ?: "❌ تعذّر الاتصال بالخادم"; btnSpin.isEnabled = false; return@asyncResult }
            renderStatus(r.body)
        }, { tvStatus.text = "❌ تعذّر الاتصال بالخادم"; btnSpin.isEnabled = false })
    }

    private fun renderStatus(body: String) {
        val o = jsonObj(body) ?: return
        // A missing enabled field counts as enabled, while a missing can_spin counts as not
        // allowed.
        val enabled = (o["enabled"] as? Boolean) ?: true
        canSpin = (o["can_spin"] as? Boolean) ?: false
        nextSpinAt = jsonLong(o, "next_spin_at")
        val serverNow = jsonLong(o, "server_now")
        // Difference between server and device clocks, used for the countdown
        clockOffset = if (serverNow > 0) serverNow - System.currentTimeMillis() else 0L
        slices = parseSlices(o["slices"])
        wheelView.slices = slices

        val lastPrize = o["last_prize"] as? Map<*, *>
        // Skipped during an animation so the status reload does not overwrite the result text or
        // jump the wheel.
        if (!spinning) {
            tvResult.text = (lastPrize?.get("label") as? String)?.takeIf { it.isNotBlank() }?.let { "آخر جائزة: $it" } ?: "—"
            val lastKey = lastPrize?.get("key") as? String
            if (!lastKey.isNullOrBlank() && slices.size >= 2) {
                val idx = slices.indexOfFirst { it.key == lastKey }
                // Sets the rotation without animation so the wheel opens showing the last prize
                // slice.
                if (idx >= 0) wheelView.rotation = desiredRotation(idx, slices.size)
            }
        }

        when {
            !enabled -> tvStatus.text = "العجلة متوقفة حالياً"
            canSpin -> tvStatus.text = "لديك لفّة جاهزة الآن 🎉"
            nextSpinAt > 0 -> tvStatus.text = "عد بعد ${formatRemaining(nextSpinAt - nowAdjusted())}"
            else -> tvStatus.text = "العجلة غير جاهزة"
        }
        btnSpin.isEnabled = enabled && canSpin && !spinning && slices.size >= 2
        // Cleared before any repost so repeated status loads never run two tickers.
        handler.removeCallbacks(ticker)
        if (enabled && !canSpin && nextSpinAt > 0) handler.postDelayed(ticker, 1000L)
    }

    private val ticker = object : Runnable {
        override fun run() {
            // The ticker ends itself once a spin is ready, in progress, or has no target time.
            if (spinning || canSpin || nextSpinAt <= 0) return
            val remaining = nextSpinAt - nowAdjusted()
            // At zero it reloads status from the server instead of enabling the button locally.
            if (remaining > 0) { tvStatus.text = "عد بعد ${formatRemaining(remaining)}"; handler.postDelayed(this, 1000L) }
            else loadStatus()
        }
    }

    private fun spin() {
        if (spinning || !canSpin || slices.isEmpty()) return
        spinning = true
        btnSpin.isEnabled = false
        tvResult.text = "جارٍ تدوير العجلة..."
        RvHttp.asyncResult({ RvHttp.post("/wheel/spin", "{}") }, { r ->
            if (!r.ok) { spinning = false; toast(jsonError(r.body) ?: "❌ تعذّر الاتصال بالخادم"); loadStatus(); return@asyncResult }
            val o = jsonObj(r.body)
            if (o == null) { spinning = false; toast("❌ استجابة غير صالحة"); loadStatus(); return@asyncResult }
            val serverSlices = parseSlices(o["slices"])
            // Server slices replace the local ones only when there are at least two, so the index
            // below matches what is drawn.
            if (serverSlices.size >= 2) { slices = serverSlices; wheelView.slices = slices }
            val prizeKey = o["prize_key"] as? String ?: ""
            val serverIndex = jsonLong(o, "slice_index").toInt()
            // A matching prize key wins; otherwise the server's slice_index is clamped into range,
            // so 9 with 8 slices becomes 7.
            val index = slices.indexOfFirst { it.key == prizeKey }.let { if (it >= 0) it else serverIndex.coerceIn(0, slices.size - 1) }
            val prize = o["prize"] as? Map<*, *>
            val label = (prize?.get("label") as? String)?.takeIf { it.isNotBlank() } ?: if (prizeKey.isBlank()) "جائزة" else prizeKey
            val fallback = (o["fallback"] as? Boolean) ?: false
            animateTo(index) { spinning = false; tvResult.text = if (fallback) "🎉 $label (جائزة بديلة)" else "🎉 $label"; loadStatus() }
        }, { e -> spinning = false; toast(e.message ?: "❌ تعذّر الاتصال بالخادم"); loadStatus() })
    }

    private fun animateTo(index: Int, done: () -> Unit) {
        val count = slices.size
        if (count <= 0) { done(); return }
        val desired = desiredRotation(index, count)
        val current = wheelView.rotation
        // Forward-only offset in 0 to 360; for desired 45 and current 350, (−305 + 360) % 360 =
        // 55.
        val delta = ((desired - current) % 360f + 360f) % 360f
        // Five full turns plus the remaining offset to land on the target slice
        val target = current + 1800f + delta
        wheelView.animate().rotation(target).setDuration(4200L).setInterpolator(DecelerateInterpolator(1.8f)).withEndAction { done() }.start()
    }

    // Rotation that puts the middle of the given slice at the top of the wheel
    private fun desiredRotation(index: Int, count: Int): Float {
        val seg = 360f / count
        // With 4 slices, seg is 90, so index 1 has its middle at 135 and gives 360 − 135 = 225.
        return (360f - ((index * seg + seg / 2f) % 360f)) % 360f
    }
    private fun nowAdjusted() = System.currentTimeMillis() + clockOffset
    /**
     * Negative values clamp to 00:00:00, and 3725000 ms gives 01:02:05. Locale.US keeps the digits
     * ASCII.
     */
    private fun formatRemaining(ms: Long): String { val s = (ms / 1000L).coerceAtLeast(0L); return String.format(Locale.US, "%02d:%02d:%02d", s / 3600L, (s % 3600L) / 60L, s % 60L) }
    /**
     * Non-map entries are dropped before indexing, so fallback colours follow only valid slices.
     * Missing text becomes empty, the emoji defaults to a gift and the weight to 1.0.
     */
    private fun parseSlices(raw: Any?): List<WheelSlice> = ((raw as? List<*>) ?: emptyList<Any>()).filterIsInstance<Map<*, *>>().mapIndexed { i, m ->
        WheelSlice((m["key"] as? String).orEmpty(), (m["label"] as? String).orEmpty(), (m["short"] as? String).orEmpty(), (m["emoji"] as? String).orEmpty().ifBlank { "🎁" }, parseColor(m["color"] as? String, i), (m["weight"] as? Number)?.toDouble() ?: 1.0)
    }
    /**
     * An unparsable server colour also falls back to the palette entry for the same index.
     */
    private fun parseColor(value: String?, index: Int) = try { Color.parseColor(value?.takeIf { it.isNotBlank() } ?: colors[index % colors.size]) } catch (_: Exception) { Color.parseColor(colors[index % colors.size]) }
    private fun jsonObj(body: String) = try { RvJson.parse(body) as? Map<*, *> } catch (_: Exception) { null }
    /**
     * Accepts numbers or numeric strings; anything else yields 0, which callers read as absent.
     */
    private fun jsonLong(o: Map<*, *>?, key: String) = when (val v = o?.get(key)) { is Number -> v.toLong(); is String -> v.toLongOrNull() ?: 0L; else -> 0L }
    /**
     * A blank error string becomes null, so callers show their generic message.
     */
    private fun jsonError(body: String) = (jsonObj(body)?.get("error") as? String)?.takeIf { it.isNotBlank() }
    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
}
