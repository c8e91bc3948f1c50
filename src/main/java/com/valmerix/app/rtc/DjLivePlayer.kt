/*
 * Plays a room's live DJ audio. start() launches a daemon thread that keeps a WebSocket open to
 * liveUrl() and asks to listen to roomId. Text ops set up, release or flush an AudioTrack, and
 * binary frames are written to it as 16-bit PCM. A database listener on rooms/roomId/dj follows
 * the current djId so the DJ's own device stays silent, and setMuted adds a global mute on top.
 * stop() clears running, closes the socket, frees the track and detaches the listener, and the
 * thread exits once it sees running false.
 */
package com.valmerix.app.rtc

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.util.Log
import com.valmerix.rvdb.DataSnapshot
import com.valmerix.rvdb.DatabaseError
import com.valmerix.rvdb.RvDatabase
import com.valmerix.rvdb.ValueEventListener
import com.valmerix.rvdb.WebSocketLite
import java.net.URI
import kotlin.math.max
import kotlin.math.min
import org.json.JSONObject

/** 🔊 DJ LIVE — receives the DJ's PCM over the raw-PCM WebSocket and plays it with AudioTrack. */
class DjLivePlayer(private val context: Context, private val roomId: String, private val myDisplayId: String) {

    @Volatile private var running = false
    @Volatile private var sock: WebSocketLite? = null
    private var thread: Thread? = null
    @Volatile private var track: AudioTrack? = null
    /**
     * Format of the current track. ensureTrack reuses the track only when a djStart matches both
     * values, and releaseTrack resets them to 0.
     */
    @Volatile private var sr = 0
    @Volatile private var ch = 0
    private var dbListener: ValueEventListener? = null
    @Volatile private var globallyMuted = false
    /**
     * djId from the room's dj node, compared with myDisplayId in applyMute.
     */
    @Volatile private var currentDjId = ""

    fun start() {
        if (running) return
        running = true
        watchDjOwner()
        thread = Thread({ connLoop() }, "rv-djlive-rx").apply { isDaemon = true; start() }
    }

    /**
     * Closing the socket makes s.isOpen() false, so the connect loop's poll ends and, with running
     * false, the loop exits.
     */
    fun stop() {
        running = false
        runCatching { sock?.close() }
        sock = null
        releaseTrack()
        val l = dbListener
        if (l != null) {
            runCatching { RvDatabase.getInstance().reference.child("rooms").child(roomId).child("dj").removeEventListener(l) }
        }
        dbListener = null
    }

    fun setMuted(mute: Boolean) {
        globallyMuted = mute
        applyMute()
    }

    private fun watchDjOwner() {
        val l = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                currentDjId = snapshot.child("djId").value?.toString().orEmpty()
                applyMute()
            }
            override fun onCancelled(error: DatabaseError) {}
        }
        dbListener = l
        RvDatabase.getInstance().reference.child("rooms").child(roomId).child("dj")
            .addValueEventListener(l)
    }

    /**
     * The reconnect delay doubles after each failed or ended attempt, capped at 15 s: 1, 2, 4, 8,
     * 15, 15 … seconds.
     */
    private fun connLoop() {
        var backoff = 1000L
        while (running) {
            val url = liveUrl()
            // A URL ending in token= means no auth token is stored, so the loop waits and retries
            // instead of connecting.
            if (url.endsWith("token=")) { sleep(backoff); backoff = min(backoff * 2, 15000L); continue }
            val s = try { WebSocketLite.connect(URI(url), 15000) }
                    catch (e: Exception) { Log.w("RvDjLive", "player connect: ${e.message}"); if (!running) break; sleep(backoff); backoff = min(backoff * 2, 15000L); continue }
            // stop() ran during the connect, so this new socket is closed rather than kept.
            if (!running) { runCatching { s.close() }; break }
            sock = s
            s.onMessage = { handleText(it) }
            s.onBinary = { handleAudio(it) }
            // Clears sock only if it still points at this socket, so a late close of an old one
            // can't wipe a newer connection.
            s.onClose = { if (sock === s) sock = null }
            runCatching { s.send(JSONObject().put("op", "listen").put("roomId", roomId).toString()) }
            try {
                // Polls every 300 ms until the socket closes or stop() is called.
                while (running && s.isOpen()) Thread.sleep(300)
                if (sock === s) sock = null
                if (!running) break
                // A session that got this far resets the delay, so the next reconnect waits 1 s.
                backoff = 1000L
            } catch (e: Exception) { Log.w("RvDjLive", "player connect: ${e.message}"); backoff = 1000L }
            if (!running) break
            sleep(backoff); backoff = min(backoff * 2, 15000L)
        }
    }

    /**
     * Malformed JSON and unknown ops are ignored. A djStart without fields defaults to 44100 Hz
     * stereo.
     */
    private fun handleText(s: String) {
        runCatching {
            val j = JSONObject(s)
            when (j.optString("op")) {
                "djStart" -> ensureTrack(j.optInt("sampleRate", 44100), j.optInt("channels", 2))
                "djStop" -> releaseTrack()
                "djCtl" -> if (j.optBoolean("flush", false)) flushTrack()
            }
        }
    }

    /**
     * Frames arriving before djStart or after djStop are dropped. In stream mode the write blocks
     * until the bytes fit in the buffer.
     */
    private fun handleAudio(bytes: ByteArray) {
        val t = track ?: return
        try { t.write(bytes, 0, bytes.size) } catch (e: Exception) { Log.w("RvDjLive", "audio write: ${e.message}") }
    }

    private fun ensureTrack(rate: Int, channels: Int) {
        val cur = track
        if (cur != null && sr == rate && ch == channels) { applyMute(); return }
        releaseTrack()
        // Any channel count above 1 plays as stereo, while ch still records the count that was
        // sent.
        val cfg = if (channels <= 1) AudioFormat.CHANNEL_OUT_MONO else AudioFormat.CHANNEL_OUT_STEREO
        val minBuf = AudioTrack.getMinBufferSize(rate, cfg, AudioFormat.ENCODING_PCM_16BIT)
        // The buffer is twice the minimum, but at least 0.6 s of 16-bit audio (rate × channels ×
        // 1.2 bytes); at 44100 Hz stereo that floor is 105840 bytes. If getMinBufferSize returns ≤
        // 0, one second (rate × channels × 2) doubled is used, which is 352800 bytes there.
        val bufSize = max((if (minBuf > 0) minBuf else rate * channels * 2) * 2, rate * channels * 1200 / 1000)
        val at = AudioTrack.Builder()
            .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
            .setAudioFormat(AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT).setSampleRate(rate).setChannelMask(cfg).build())
            .setBufferSizeInBytes(bufSize)
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build()
        track = at; sr = rate; ch = channels
        // Playback starts at once so frames are heard as they arrive.
        runCatching { at.play() }
        applyMute()
    }

    private fun flushTrack() {
        val t = track ?: return
        // flush only discards queued data on a paused or stopped track, hence pause, flush, then
        // play.
        runCatching { t.pause() }
        runCatching { t.flush() }
        runCatching { t.play() }
    }

    private fun applyMute() {
        val t = track ?: return
        // The DJ's own device hears none of its stream. An empty myDisplayId never counts as the
        // DJ.
        val mine = currentDjId == myDisplayId && myDisplayId.isNotEmpty()
        runCatching { t.setVolume(if (globallyMuted || mine) 0f else 1f) }
    }

    private fun releaseTrack() {
        val t = track ?: return
        // Cleared first so handleAudio stops writing to the track being released.
        track = null
        runCatching { t.stop() }
        runCatching { t.release() }
        sr = 0; ch = 0
    }

    /**
     * Interruptions are swallowed, so the loop relies on running, not interrupt(), to stop.
     */
    private fun sleep(ms: Long) { try { Thread.sleep(ms) } catch (e: Exception) {} }
}
