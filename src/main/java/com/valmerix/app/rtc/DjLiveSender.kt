/*
 * Decodes a local audio file with MediaExtractor and MediaCodec, mixes it down to mono at
 * DJ_LIVE_HZ through MonoDownResampler, and streams the 16-bit PCM as binary WebSocket frames
 * paced to wall-clock time. A single reconnect thread owns the socket, and each play starts a
 * fresh decode thread. Two generation counters cancel these threads without joining them: a thread
 * keeps the value it started with and exits once the counter moves. JSON control messages
 * (djStart, djCtl, djStop) go over the same socket and are silently dropped while no socket is
 * open.
 */
package com.valmerix.app.rtc

import android.content.Context
import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import android.os.SystemClock
import android.util.Log
import com.valmerix.rvdb.WebSocketLite
import java.net.URI
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject

/**
 * Teilnehmer-Sender für geteilte Audiodateien. Öffnet eine EIGENE WebSocket zum
 * Raum-Relay ([liveUrl]), dekodiert eine lokale Datei (MediaCodec), rechnet sie auf
 * 24 kHz Mono herunter und sendet das PCM takt-gehalten an den Raum.
 */
class DjLiveSender(private val context: Context, private val roomId: String) {

    /**
     * Bumping this makes every running decode thread, and its sendPaced loop, see a mismatch and
     * stop at its next check.
     */
    private val decodeGen = AtomicInteger()  // inkrementieren = aktuellen Decode beenden
    /**
     * Only stop bumps this after start, which ends the reconnect loop. ensureConn bumps it once
     * when launching the loop.
     */
    private val connGen = AtomicInteger()

    @Volatile private var sock: WebSocketLite? = null
    @Volatile private var fileUri: Uri? = null
    @Volatile private var startPosMs = 0L
    @Volatile private var paused = false
    /**
     * Format announced by djStart. These defaults are sent if the socket connects before the first
     * decode has set DJ_LIVE_HZ and one channel.
     */
    @Volatile private var fmtSr = 44100
    @Volatile private var fmtCh = 2
    private var connThread: Thread? = null

    /** Datei (erneut) decodieren & senden ab [positionMs]. Stellt die Verbindung sicher. */
    fun play(uri: Uri, positionMs: Long) {
        // Negative positions become 0. Paused is cleared before the new decode thread reads it.
        fileUri = uri; startPosMs = positionMs.coerceAtLeast(0L); paused = false
        ensureConn()
        startDecode()
    }
    /** Senden anhalten: aktuellen Decode beenden, Verbindung bleibt bestehen. */
    fun pause() { paused = true; decodeGen.incrementAndGet() }
    /** Raum verlassen: djStop an den Server, dann Verbindung schließen. */
    fun stop() {
        paused = true
        // Sent before closing so the relay still receives it on the open socket.
        try { sendText(JSONObject().put("op", "djStop")) } catch (e: Exception) {}
        decodeGen.incrementAndGet(); connGen.incrementAndGet()
        try { sock?.close() } catch (e: Exception) {}
        sock = null; connThread = null
    }

    // ── WebSocket zum Relay ──
    private fun ensureConn() {
        if (connThread != null) return  // ein Reconnect-Loop genügt (überlebt Dekodier-Pausen)
        // A fresh generation, so no older loop thread can match it.
        val g = connGen.incrementAndGet()
        val t = Thread({ connLoop(g) }, "rv-djlive-tx")
        t.isDaemon = true; connThread = t; t.start()
    }
    private fun sendText(o: JSONObject) { try { sock?.send(o.toString()) } catch (e: Exception) {} }
    private fun sendDjStart() = sendText(JSONObject().put("op", "djStart").put("roomId", roomId)
        .put("sampleRate", fmtSr).put("channels", fmtCh))
    /**
     * Backoff doubles from 1000 ms up to 15000 ms (1000, 2000, 4000, 8000, 15000). It is reset to
     * 1000 after a successful connect.
     */
    private fun connLoop(g: Int) {
        var backoff = 1000L
        while (connGen.get() == g) {
            // A URL ending in "token=" carries no token value, so the loop waits and retries
            // without connecting.
            val u = liveUrl(); if (u.endsWith("token=")) { sleep(backoff); backoff = minOf(backoff * 2, 15000L); continue }
            try {
                val s = WebSocketLite.connect(URI(u), 15000)
                // If stop ran during the connect wait of up to 15 s, the new socket is closed
                // instead of published.
                if (connGen.get() != g) { try { s.close() } catch (e: Exception) {} ; return }
                sock = s
                s.setOnMessage { /* Server-Nachrichten werden ignoriert */ }
                // The identity check keeps a late close of an older socket from clearing a newer
                // one.
                s.setOnClose { if (sock === s) sock = null }
                backoff = 1000
                // Re-announces the format on every reconnect so the relay knows rate and channels
                // again.
                sendDjStart()
                while (connGen.get() == g && s.isOpen()) Thread.sleep(300)  // bis Stop / Close
                if (sock === s) sock = null
                if (connGen.get() != g) return
                backoff = 1000
            } catch (e: Exception) { Log.w("RvDjLive", "sender connect: ${e.message}") }
            if (connGen.get() != g) return
            sleep(backoff); backoff = minOf(backoff * 2, 15000L)
        }
    }

    // ── Dekodier-Thread: Datei → MediaCodec → 24 kHz Mono → Raum ──
    private fun startDecode() {
        // Incremented before checking fileUri, so an older decode stops even when there is no
        // file.
        val g = decodeGen.incrementAndGet()
        val uri = fileUri ?: return
        val t = Thread({ decodeLoop(g, uri, startPosMs) }, "rv-djlive-dec"); t.isDaemon = true; t.start()
    }
    private fun decodeLoop(genLocal: Int, uri: Uri, fromMs: Long) {
        var codec: MediaCodec? = null
        var extractor: MediaExtractor? = null
        try {
            val ex = MediaExtractor()
            extractor = ex
            ex.setDataSource(context, uri, null)
            var sr = 44100; var ch = 2; var ti = -1; var fmt: MediaFormat? = null
            // Picks the first track whose MIME type starts with "audio/"; later audio tracks are
            // ignored.
            repeat(ex.trackCount) { i ->
                if (ti < 0) {
                    val f = ex.getTrackFormat(i); val m = f.getString(MediaFormat.KEY_MIME) ?: ""
                    if (m.startsWith("audio/")) { ti = i; fmt = f }
                }
            }
            if (fmt == null) { Log.w("RvDjLive", "no audio track"); return }
            ex.selectTrack(ti)
            val mime = fmt!!.getString(MediaFormat.KEY_MIME) ?: return
            if (fmt!!.containsKey(MediaFormat.KEY_SAMPLE_RATE)) sr = fmt!!.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            if (fmt!!.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) ch = fmt!!.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            // Asks the decoder for 16-bit PCM, the layout MonoDownResampler reads.
            try { fmt!!.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT) } catch (e: Exception) {}
            codec = MediaCodec.createDecoderByType(mime)
            codec.configure(fmt, null, null, 0); codec.start()
            // seekTo takes microseconds, so 1500 ms becomes 1500000.
            if (fromMs > 0) ex.seekTo(fromMs * 1000L, MediaExtractor.SEEK_TO_CLOSEST_SYNC)

            val dstSr = DJ_LIVE_HZ   // 24 kHz Mono
            var resampler = MonoDownResampler(sr, dstSr, ch)
            fmtSr = dstSr; fmtCh = 1
            sendDjStart()                                               // Format relay-seitig setzen
            // flush with pos tells the relay that a new timeline starts at fromMs.
            try { sendText(JSONObject().put("op", "djCtl").put("flush", true).put("pos", fromMs)) } catch (e: Exception) {} // neuer Takt

            var baseFrame = 0L     // Sende-Frames relativ zu fromMs (für Takt-Pacing)
            var startWall = SystemClock.elapsedRealtime()
            val info = MediaCodec.BufferInfo()
            var inEos = false; var eos = false
            while (decodeGen.get() == genLocal && !eos) {
                // Shifting startWall by each paused sleep keeps paused time from counting as lag
                // that pacing would then rush to catch up.
                if (paused) { Thread.sleep(40); startWall += 40; continue }
                if (!inEos) {
                    val ii = codec.dequeueInputBuffer(10_000)
                    if (ii >= 0) {
                        val b = codec.getInputBuffer(ii)!!
                        val n = ex.readSampleData(b, 0)
                        // A negative size means no samples remain, so an empty buffer carrying the
                        // end-of-stream flag is queued instead.
                        if (n < 0) { codec.queueInputBuffer(ii, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM); inEos = true }
                        else { codec.queueInputBuffer(ii, 0, n, ex.sampleTime, 0); ex.advance() }
                    }
                }
                val oi = codec.dequeueOutputBuffer(info, 10_000)
                when {
                    oi >= 0 -> {
                        if (info.size > 0) {
                            val out = codec.getOutputBuffer(oi)
                            val pcm = ByteArray(info.size)
                            // Copies only the valid region from offset to offset + size.
                            out?.position(info.offset); out?.limit(info.offset + info.size); out?.get(pcm)
                            out?.clear()
                            val down = resampler.process(pcm)
                            if (down.isNotEmpty()) baseFrame += sendPaced(down, genLocal, startWall, baseFrame, dstSr, 1)
                        }
                        codec.releaseOutputBuffer(oi, false)
                        if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) eos = true
                    }
                    // The decoder may report a rate or channel count different from the
                    // container's. The resampler is rebuilt, and its carried tail is dropped.
                    oi == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                        val f = codec.outputFormat
                        if (f.containsKey(MediaFormat.KEY_SAMPLE_RATE)) sr = f.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                        if (f.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) ch = f.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                        resampler = MonoDownResampler(sr, dstSr, ch)
                    }
                }
            }
            // Sent whenever the loop ends without an exception, including after cancellation by
            // pause or a new play.
            sendText(JSONObject().put("op", "djCtl").put("eos", true))
        } catch (e: Exception) {
            Log.w("RvDjLive", "decode: ${e.message}")
        } finally {
            try { codec?.stop() } catch (e: Exception) {}
            try { codec?.release() } catch (e: Exception) {}
            try { extractor?.release() } catch (e: Exception) {}
        }
    }

    /** In ~40-ms-Blöcken takt-gehalten senden. Liefert gesendete Frames. */
    private fun sendPaced(pcm: ByteArray, genLocal: Int, startWall: Long,
                          baseFrame: Long, sr: Int, ch: Int): Long {
        val frameBytes = ch * 2
        // sr / 25 frames is 40 ms. At 24000 Hz mono that is 960 frames, or 1920 bytes.
        val chunkBytes = (sr / 25).coerceAtLeast(1) * frameBytes   // 40 ms
        var off = 0; var sentFrames = 0L
        // Ends early on pause or cancellation, and the returned count covers only the chunks
        // actually sent.
        while (off < pcm.size && decodeGen.get() == genLocal && !paused) {
            val n = minOf(chunkBytes, pcm.size - off)
            // Skips the copy when the whole buffer fits in one chunk.
            val chunk = if (off == 0 && n == pcm.size) pcm else pcm.copyOfRange(off, off + n)
            try { sock?.sendBinary(chunk) } catch (e: Exception) {}
            off += n; if (frameBytes > 0) sentFrames += n / frameBytes
            // Wand-Takt: bis zur Zeit, die diesem Block entspricht, schlafen
            val playedMs = (baseFrame + sentFrames) * 1000L / sr
            val sleep = (startWall + playedMs) - SystemClock.elapsedRealtime()
            if (sleep > 0) try { Thread.sleep(sleep) } catch (e: Exception) {}
        }
        return sentFrames
    }

    /**
     * Interruption is swallowed, so callers recheck connGen themselves.
     */
    private fun sleep(ms: Long) { try { Thread.sleep(ms) } catch (_: Exception) {} }
}
