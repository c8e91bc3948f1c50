/*
 * Runs a voice session over LiveKit. start fetches the server config and a room token over RvHttp
 * on the IO dispatcher, builds and connects a Room, and then replays the stored mic, speaker-mute
 * and route wishes onto it. Setters only record the wanted state and post an apply call to the
 * handler, and each apply step reads the current room and returns while it is null. Start
 * failures, and disconnects not caused by stop, reach onFatal with a reason that becomes
 * "force-only" once the config forbids fallback.
 */
package com.valmerix.app.rtc

import android.content.Context
import android.media.AudioManager
import android.os.Handler
import android.util.Log
import com.valmerix.app.rv.RvAuthStore
import com.valmerix.app.rv.RvHttp
import io.livekit.android.LiveKit
import io.livekit.android.audio.AudioSwitchHandler
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import io.livekit.android.room.track.RemoteAudioTrack
import io.livekit.android.room.track.Track
import java.net.URLEncoder
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * WebRTC voice transport via LiveKit.
 *
 * Flow:
 *  1. GET /livekit/config, then GET /livekit/token?roomId=... on RvServer (authed via RvHttp).
 *  2. LiveKit.create(ctx) + room.connect(url, token).
 *  3. Mic publishing is driven by setMicState(); speaker mute is applied to remote audio tracks.
 */
class LiveKitVoiceEngine(
    private val handler: Handler,
    private val ctx: Context,
    private val myDid: String,
    private val onFatal: (String) -> Unit,
) : VoiceTransport {

    /**
     * SupervisorJob keeps one failed child from cancelling the others, and Main.immediate runs
     * launched work at once when the caller is already on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * Set after LiveKit.create and before connect, and cleared by stop, so every apply method sees
     * either the live room or null.
     */
    private var room: Room? = null
    /**
     * When set, a Disconnected event is treated as expected and no fatal is reported.
     */
    @Volatile private var stopped = false
    /**
     * The mic is enabled only when both this and wantSpeaking are true.
     */
    @Volatile private var wantActive = false
    @Volatile private var wantSpeaking = false

    // Requested speaker routing; stored only, the route itself is just logged.
    @Volatile private var speakerOn: Boolean = true

    // Serializes setMicrophoneEnabled calls.
    private val micMutex = Mutex()

    // Cleared when /livekit/config reports forceOnly; failures are then reported as "force-only".
    @Volatile private var fallbackAllowed: Boolean = true

    override fun start(roomId: String) {
        // Cleared so that disconnects in this session are reported as fatal again.
        stopped = false
        scope.launch {
            try {
                // The stored token is loaded only when RvHttp has none yet.
                if (RvHttp.authToken == null) RvHttp.authToken = RvAuthStore.token()
                val cfg = withContext(Dispatchers.IO) { RvHttp.get("/livekit/config") }
                // If the config request fails, fallbackAllowed keeps its earlier value, which
                // starts out true.
                if (cfg.ok) {
                    fallbackAllowed = !JSONObject(cfg.body).optBoolean("forceOnly", false)
                }
                val resp = withContext(Dispatchers.IO) {
                    // Encoding the roomId keeps characters such as '&' or spaces from breaking the
                    // query string.
                    RvHttp.get("/livekit/token?roomId=" + URLEncoder.encode(roomId, "UTF-8"))
                }
                if (!resp.ok) {
                    Log.w("RvVoiceDiag", "lk token http ${resp.code}")
                    // For example, with forceOnly true in the config, a 403 here reports
                    // "force-only" instead of "livekit-http".
                    onFatal(if (fallbackAllowed) "livekit-http" else "force-only"); return@launch
                }
                val json = JSONObject(resp.body)
                val token = json.optString("token"); val url = json.optString("url")
                // optString returns an empty string for a missing key, so an absent token or url
                // is caught by these checks.
                if (token.isEmpty()) { onFatal(if (fallbackAllowed) "livekit-token" else "force-only"); return@launch }
                if (url.isEmpty()) { onFatal(if (fallbackAllowed) "livekit-token" else "force-only"); return@launch }

                val r = LiveKit.create(ctx)

                room = r
                // This collector runs until stop cancels the scope.
                launch { r.events.events.collect { onEvent(it) } }

                // Debug logging of the selected audio device only.
                (r.audioHandler as? AudioSwitchHandler)?.audioDeviceChangeListener = { _, selected ->
                    Log.i("RvVoiceDiag", "lk audioDevice selected=${selected?.javaClass?.simpleName}")
                }

                r.connect(url, token)
                // Replays wishes recorded before the room existed, because the earlier apply calls
                // returned while room was null.
                applySpeakerMute()
                applySpeakerRoute()
                applyMic()

                Log.i("RvVoiceDiag", "lk connected room=$roomId fallbackAllowed=$fallbackAllowed")
            } catch (e: Throwable) {
                // Rethrowing lets stop's scope.cancel end this coroutine without a false fatal
                // report.
                if (e is CancellationException) throw e
                Log.w("RvVoiceDiag", "lk start fail", e)
                onFatal(if (fallbackAllowed) "livekit-start" else "force-only")
            }
        }
    }

    private fun onEvent(ev: RoomEvent) { when (ev) {
        is RoomEvent.Disconnected -> {
            Log.w("RvVoiceDiag", "lk disconnected ${ev.reason}")
            // stop sets stopped before it disconnects, so its own disconnect is not reported.
            if (!stopped) onFatal(if (fallbackAllowed) "livekit-disconnect" else "force-only")
        }
        is RoomEvent.TrackSubscribed -> {
            // Re-apply speaker mute to any newly arriving remote audio stream
            handler.post { applySpeakerMute() }
        }
        else -> Unit
    } }

    override fun stop() {
        stopped = true
        // Clearing room at once makes apply calls posted after this point return early.
        val r = room; room = null
        scope.launch {
            runCatching { r?.localParticipant?.setMicrophoneEnabled(false) }
            runCatching { r?.disconnect() }
            runCatching { r?.release() }
            // Cancelled last, after teardown, because this coroutine runs inside the same scope.
            scope.cancel()
        }
    }

    override fun setMicState(active: Boolean, speaking: Boolean) {
        wantActive = active; wantSpeaking = speaking
        // applyMic runs later on the handler, so it reads whichever values are newest at that
        // point.
        handler.post { applyMic() }
    }

    // Applies the wanted mic state; skipped once stopped or when the room has changed.
    private fun applyMic() {
        val r = room ?: return
        if (stopped) return
        // The wanted values are copied here, but the stopped and room checks are repeated under
        // the lock, because a queued call can run after stop or after a new start.
        val act = wantActive
        val spk = wantSpeaking
        scope.launch {
            micMutex.withLock {
                if (stopped) return@launch
                if (room !== r) return@launch
                // For example, active=true with speaking=false gives enabled=false, and the mic is
                // unpublished.
                val enabled = act && spk
                try {
                    r.localParticipant.setMicrophoneEnabled(enabled)
                    Log.i("RvVoiceDiag", "lk mic active=$act speaking=$spk enabled=$enabled pub=${r.localParticipant.getTrackPublication(Track.Source.MICROPHONE) != null}")
                } catch (e: Throwable) {
                    Log.w("RvVoiceDiag", "lk mic fail", e)
                }
            }
        }
    }

    // Speaker mute: disables and silences remote audio tracks.
    @Volatile private var speakerMuted = false

    override fun setSpeakerMute(mute: Boolean) {
        speakerMuted = mute
        handler.post { applySpeakerMute() }
    }

    private fun applySpeakerMute() {
        val r = room ?: return
        // speakerMuted is read inside the coroutine, so a fast change of the setting lands with
        // its newest value.
        scope.launch {
            runCatching {
                r.remoteParticipants.values.forEach { p ->
                    p.trackPublications.values.forEach { pub ->
                        val t = pub.track
                        if (t is RemoteAudioTrack) {
                            // Each track has its own runCatching, so one failing track does not
                            // stop the rest.
                            runCatching {
                                t.enabled = !speakerMuted
                                t.setVolume(if (speakerMuted) 0.0 else 1.0)
                            }
                        }
                    }
                }
                Log.i("RvVoiceDiag", "lk speakerMuted=$speakerMuted remotes=${r.remoteParticipants.size}")
            }.onFailure { Log.w("RvVoiceDiag", "lk spk fail", it) }
        }
    }

    /**
     * Only the flag is stored; applySpeakerRoute does not read it.
     */
    override fun setSpeakerOn(on: Boolean) { speakerOn = on; handler.post { applySpeakerRoute() } }

    private fun applySpeakerRoute() {
        scope.launch {
            runCatching {
                val r = room ?: return@launch
                // This local handler shadows the class's Handler field inside this block.
                val handler = r.audioHandler as? AudioSwitchHandler ?: return@launch
                val devices = handler.availableAudioDevices
                val selected = handler.selectedAudioDevice
                Log.i("RvVoiceDiag", "lk route devs=${devices.map { it.javaClass.simpleName }} sel=${selected?.javaClass?.simpleName ?: "null"}")
            }.onFailure { Log.w("RvVoiceDiag", "lk route fail", it); return@launch }
            // Put the audio system in communication mode; failures are ignored.
            runCatching {
                (ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager).mode = AudioManager.MODE_IN_COMMUNICATION
            }
        }
    }

}
