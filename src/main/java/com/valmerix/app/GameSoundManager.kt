/*
 * Synthesizes short interface sounds in code and keeps a global mute switch with an optional
 * on-screen toggle. Each public sound lists one or more notes, each a linear frequency sweep with
 * a duration. play renders the notes back to back into a 16-bit mono buffer at 44.1 kHz, plays it
 * once through a static AudioTrack and releases the track on a main-thread handler shortly after
 * it ends. The mute state is shared by all callers: attach wires a button to flip it, and play
 * returns early while it is set.
 */
package com.valmerix.app

import android.app.Activity
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button

object GameSoundManager {

    var muted = false
        private set
    private var soundButton: Button? = null
    private val handler = Handler(Looper.getMainLooper())
    private const val sampleRate = 44100

    /**
     * Each attach adds its own attach listener. It re-adopts the button when the button is
     * reattached, and clears the reference only if it still points at that view, so a detached old
     * button does not erase a newer one.
     */
    fun attach(btn: Button) {
        soundButton = btn
        updateIcon()
        btn.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                soundButton = v as Button
                updateIcon()
            }
            override fun onViewDetachedFromWindow(v: View) {
                if (soundButton === v) soundButton = null
            }
        })
        btn.setOnClickListener {
            muted = !muted
            updateIcon()
            // Only the unmuting tap confirms with a click; the muting tap stays silent because
            // play would return early anyway.
            if (!muted) click()
        }
    }

    /**
     * Screens without a btnSound view leave the toggle unchanged, and exceptions from the lookup
     * or wiring are ignored.
     */
    fun attachIfPresent(activity: Activity) {
        try {
            val btn = activity.findViewById<Button>(R.id.btnSound) ?: return
            attach(btn)
        } catch (_: Exception) {}
    }

    private fun updateIcon() {
        soundButton?.let { b ->
            b.text = if (muted) "🔇" else "🔊"
            b.alpha = if (muted) 0.5f else 1f
        }
    }

    // ── أصوات مولَّدة على المعالج (بدون ملفات) ──

    fun click() = play(0.35,
        Note(1000f, 1000f, 40))

    fun bet() = play(0.4,
        Note(600f, 900f, 70))

    fun spin() = play(0.4,
        Note(900f, 250f, 280))

    fun win() = play(0.5,
        Note(660f, 660f, 140),
        Note(880f, 880f, 140),
        Note(1320f, 1320f, 240))

    fun collect() = play(0.5,
        Note(880f, 880f, 100),
        Note(1175f, 1175f, 100),
        Note(1568f, 1568f, 220))

    fun lose() = play(0.5,
        Note(420f, 150f, 340),
        Note(120f, 120f, 160))

    /**
     * f0 and f1 are the start and end frequencies in Hz; ms sets the note length.
     */
    data class Note(val f0: Float, val f1: Float, val ms: Int)

    private fun play(vol: Double, vararg notes: Note) {
        if (muted) return
        try {
            // Sample counts use integer arithmetic: a 40 ms note gives 44100 × 40 / 1000 = 1764
            // samples, and win totals 6174 + 6174 + 10584 = 22932.
            val total = notes.sumOf { sampleRate * it.ms / 1000 }
            if (total <= 0) return
            val samples = ShortArray(total)
            var idx = 0
            val fade = sampleRate * 10 / 1000   // 10ms fade-in
            val fadeOut = sampleRate * 50 / 1000 // 50ms fade-out
            for (n in notes) {
                val count = sampleRate * n.ms / 1000
                for (i in 0 until count) {
                    val t = i.toFloat() / count
                    val freq = n.f0 + (n.f1 - n.f0) * t
                    // The phase uses the mean of the start and current frequency, which integrates
                    // the linear sweep, so the pitch glides from f0 to f1 instead of sweeping
                    // twice as far as freq × time would.
                    val phase = 2.0 * Math.PI * ((n.f0 + freq) / 2) * i / sampleRate
                    // The envelope ramps up over the first 441 samples and down over the last
                    // 2205; a note shorter than the fade-out, such as the 1764-sample click,
                    // begins its fade-out at once and never reaches full level.
                    val env = minOf(1.0, i.toDouble() / fade) *
                              minOf(1.0, (count - i).toDouble() / fadeOut)
                    val value = Math.sin(phase) * env * vol * Short.MAX_VALUE
                    samples[idx++] = value.toInt().toShort()
                }
            }
            // The buffer size is in bytes, two per 16-bit sample, and static mode needs the whole
            // clip written before play.
            val track = AudioTrack(
                AudioManager.STREAM_MUSIC, sampleRate,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
                samples.size * 2, AudioTrack.MODE_STATIC
            )
            track.write(samples, 0, samples.size)
            track.play()
            // The release waits for the clip length plus 100 ms; for example, 1764 samples give 40
            // ms, so the track is released after playback completes.
            val durMs = samples.size * 1000L / sampleRate
            handler.postDelayed({
                try { track.release() } catch (_: Exception) {}
            }, durMs + 100)
        } catch (_: Exception) {}
    }
}
