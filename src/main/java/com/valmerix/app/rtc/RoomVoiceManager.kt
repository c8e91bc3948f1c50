/*
 * Manages voice for one room. It starts a LiveKit engine first and switches once to a mesh engine
 * if LiveKit fails to initialise or reports any reason other than "force-only". All engine and
 * mute work runs on one HandlerThread: public calls and database callbacks only post onto its
 * handler. The mics node listener supplies seat and mute state, and applyState combines that with
 * mic permission before passing it to the engine.
 */
package com.valmerix.app.rtc

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import com.valmerix.rvdb.DataSnapshot
import com.valmerix.rvdb.DatabaseError
import com.valmerix.rvdb.DatabaseReference
import com.valmerix.rvdb.ValueEventListener

// Einheitliche Fassade: bevorzugte Engine = LiveKit; der WebRTC-Mesh bleibt
// der Fallback, falls LiveKit nicht startet/verbindet. mics/<seat>.muted wird
// fuer beide Engines gleich gelesen.
class RoomVoiceManager(
    context: Context,
    private val roomRef: DatabaseReference,
    private val roomId: String,
    private val myDisplayId: String,
) {
    private val appCtx = context.applicationContext
    private val thread = HandlerThread("rv-voice")
    /**
     * Assigned in start; every other public method returns early while not started, so none of
     * them reads it before assignment.
     */
    private lateinit var h: Handler
    private var engine: VoiceTransport? = null
    /**
     * Also read on the voice thread, so work posted before stop is skipped once stop has run.
     */
    @Volatile private var started = false
    private var listener: ValueEventListener? = null
    /**
     * Makes the fallback one-shot, so later failure reports from any engine are ignored.
     */
    private var meshFallback = false

    private var micPermitted = false
    private var lastSeated = false
    private var lastMuted = false
    /**
     * When null, the server value decides the mute state; when set, it wins until a snapshot
     * agrees with it.
     */
    private var localMutedOverride: Boolean? = null

    fun start() {
        if (started) return
        started = true
        thread.start()
        h = Handler(thread.looper)
        // Listener callbacks are posted to the same handler, so any snapshot is handled after
        // startPreferred has run.
        h.post { startPreferred() }
        val l = object : ValueEventListener {
            override fun onDataChange(s: DataSnapshot) { h.post { onMics(s) } }
            override fun onCancelled(e: DatabaseError) {}
        }
        listener = l
        roomRef.child("mics").addValueEventListener(l)
    }

    private fun startPreferred() {
        if (!started) return
        try {
            Log.i("RvVoiceDiag", "starting LiveKit preferred")
            // On "force-only", the engine is stopped and left null, so there is no audio and no
            // mesh.
            engine = LiveKitVoiceEngine(h, appCtx, myDisplayId) { reason ->
                h.post {
                    if (reason == "force-only") {
                        Log.w("RvVoiceDiag", "mesh fallback disabled by server forceOnly")
                        engine?.stop(); engine = null
                    } else {
                        fallbackToMesh(reason)
                    }
                }
            }
            engine?.start(roomId)
        } catch (t: Throwable) {
            Log.w("RvVoiceDiag", "livekit init fail", t)
            fallbackToMesh("livekit-init")
        }
    }

    private fun fallbackToMesh(reason: String) {
        if (!started || meshFallback) return
        meshFallback = true
        Log.w("RvVoiceDiag", "fallback mesh reason=$reason")
        // Errors from stopping the old engine are swallowed so the mesh still starts.
        try { engine?.stop() } catch (_: Throwable) {}
        try {
            val mesh = MeshVoiceEngine(h, appCtx, myDisplayId)
            engine = mesh
            mesh.start(roomId)
            // The new engine missed earlier state pushes, so the current mic state is applied to
            // it here.
            applyState()
        } catch (t: Throwable) { Log.e("RvVoiceDiag", "mesh fallback fail", t) }
    }

    fun stop() {
        if (!started) return
        started = false
        listener?.let { roomRef.child("mics").removeEventListener(it) }
        listener = null
        // quitSafely still delivers messages already due, so this engine stop runs before the
        // thread ends.
        h.post {
            try { engine?.stop() } catch (_: Throwable) {}
            engine = null
        }
        thread.quitSafely()
    }

    fun onMicPermission(granted: Boolean) {
        if (!started) return
        micPermitted = granted
        h.post { applyState() }
    }

    fun setSpeakerOn(on: Boolean) { if (started) h.post { engine?.setSpeakerOn(on) } }

    /** Ich-will-Hoeren-AN/AUS. */
    fun setSpeakerMute(mute: Boolean) { if (started) h.post { engine?.setSpeakerMute(mute) } }

    // Lokaler Override gilt, bis der Server denselben Mute-Zustand meldet.
    // Ich sende nur, wenn ICH einen seat_* halte UND meins nicht gemutet ist.
    fun setLocalMuted(muted: Boolean) {
        if (!started) return
        h.post { localMutedOverride = muted; lastMuted = muted; applyState() }
    }

    private fun onMics(s: DataSnapshot) {
        var seatHeld: Boolean? = null   // halte ich einen Sitz?
        var meMuted = false
        for (c in s.children) {
            val key = c.key ?: continue
            val iRaw = key.removePrefix("seat_")
            // Only keys of the form seat_<int> count: "seat_3" passes, while "seat_x" or "host"
            // are skipped.
            iRaw.toIntOrNull() ?: continue
            val uid = c.child("userId").value?.toString() ?: ""
            // An empty userId never matches. If several seats hold my id, the last one's muted
            // flag wins.
            if (uid.isNotEmpty() && uid == myDisplayId) {
                seatHeld = true
                meMuted = (c.child("muted").value as? Boolean) ?: false
            }
        }
        lastSeated = (seatHeld == true)
        val ovr = localMutedOverride
        if (ovr != null) {
            // For example, after a local mute (override true) a snapshot with muted=false keeps
            // lastMuted true. A later muted=true clears the override.
            if (meMuted == ovr) localMutedOverride = null
            lastMuted = ovr
        } else {
            lastMuted = meMuted
        }
        applyState()
    }

    private fun applyState() {
        // For example, permitted, seated and muted gives setMicState(true, false). Without
        // permission, both values are false.
        val seated = micPermitted && lastSeated
        val unmuted = seated && !lastMuted
        engine?.setMicState(seated, unmuted)
    }
}
