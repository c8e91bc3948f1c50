/*
 * Runs a mesh voice call with one WebRTC peer connection per remote room member, driven by
 * signaling callbacks and tasks posted to the handler. start() builds the peer connection factory,
 * joins the room through signaling and fetches TURN credentials on a background thread. Peers are
 * created only after those credentials arrive and the local audio track exists; applyDiff then
 * reconciles the desired member set against the peers map. The side with the smaller id sends
 * offers, and ICE failures are healed by offerer-side ICE restarts or restart requests, throttled
 * per peer. Audio output is routed between earpiece, headsets, Bluetooth and speaker, and rerouted
 * on device broadcasts.
 */
package com.valmerix.app.rtc

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.SystemClock
import android.util.Log
import com.valmerix.app.DebugTrace
import com.valmerix.app.rv.RvAuthStore
import com.valmerix.app.rv.RvHttp
import java.util.ArrayDeque
import org.json.JSONObject
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.BuiltinAudioDecoderFactoryFactory
import org.webrtc.BuiltinAudioEncoderFactoryFactory
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.audio.JavaAudioDeviceModule

/**
 * speakerPreferred is written by setSpeakerOn on the calling thread and read by applyRoute on the
 * handler, which is why it is volatile.
 */
internal class RtcEngine(internal val handler: Handler, private val ctx: Context, private val myDid: String) : RtcSignaling.Listener {
    internal val signaling = RtcSignaling(handler)
    private var factory: PeerConnectionFactory? = null
    private var iceServers: List<PeerConnection.IceServer> = emptyList()
    /**
     * Keyed by remote did, with at most one peer per did, because ensurePeer returns early when an
     * entry exists.
     */
    private val peers = HashMap<String, WebrtcPeer>()
    /**
     * Remote dids that should have a peer; applyDiff creates peers for ids missing from peers and
     * closes peers whose id has left this set.
     */
    internal var desired = HashSet<String>()
    private var audioSource: AudioSource? = null
    private var audioTrack: AudioTrack? = null
    private var adm: JavaAudioDeviceModule? = null
    /**
     * Remote tracks per did, kept so setSpeakerMute can re-apply volume to every live track;
     * closePeer drops the did's entry.
     */
    private val remoteTracks = HashMap<String, MutableSet<AudioTrack>>()
    // 对端 ICE 重连自愈
    private val restartAttempts = HashMap<String, Int>()
    /**
     * elapsedRealtime of the last restart or restart request per did, shared by restartIce (2000
     * ms window) and requestRestart (2500 ms window).
     */
    private val lastRestartAt = HashMap<String, Long>()
    /**
     * Dids with a pending delayed heal task, so a burst of FAILED/DISCONNECTED callbacks posts
     * only one task.
     */
    private val restartScheduled = HashSet<String>()
    /**
     * Kept even without a track so ensureAudio can apply them when the track is created later:
     * micActive drives enabled, and wantSpeak drives volume 1.0 or 0.0.
     */
    private var micActive = false
    private var wantSpeak = false
    @Volatile private var speakerPreferred = true
    @Volatile private var speakerMuted = false
    @Volatile private var stopped = false
    /**
     * Gate for peer creation: until TURN credentials are fetched, member changes only update
     * desired.
     */
    private var credsReady = false
    /**
     * Lets onJoined tell a rejoin, which must renegotiate existing peers, from the first join.
     */
    private var joinedOnce = false

    private val routeReceiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context, i: Intent) {
            // Each route-related broadcast schedules its own applyRoute 500 ms later on the
            // handler, so a burst of broadcasts reroutes several times.
            handler.postDelayed({ applyRoute() }, 500)
        }
    }

    init { signaling.listener = this }

    fun start(roomId: String) {
        // Cleared first so delayed tasks from this session run; stop sets it again to make them
        // bail out.
        stopped = false
        joinedOnce = false
        // Global WebRTC initialization must precede any factory creation below.
        ensureInit(ctx)
        DebugTrace.mark("rtc:ensureInit")
        // 输入侧硬件 AEC/NS:压本地回声/啸叫
        try {
            // Preferred factory uses a custom audio module with hardware echo cancelling and noise
            // suppression where the device reports support.
            adm = JavaAudioDeviceModule.builder(ctx)
                .setUseHardwareAcousticEchoCanceler(JavaAudioDeviceModule.isBuiltInAcousticEchoCancelerSupported())
                .setUseHardwareNoiseSuppressor(JavaAudioDeviceModule.isBuiltInNoiseSuppressorSupported())
                .createAudioDeviceModule()
            factory = PeerConnectionFactory.builder()
                .setAudioDeviceModule(adm!!)
                .setAudioEncoderFactoryFactory(BuiltinAudioEncoderFactoryFactory())
                .setAudioDecoderFactoryFactory(BuiltinAudioDecoderFactoryFactory())
                .createPeerConnectionFactory()
        } catch (e: Throwable) {
            DebugTrace.mark("rtc:factory create FAIL " + e.message)
            // Fallback factory without the custom audio module; if this also throws, factory stays
            // null and ensureAudio and ensurePeer return early, so no audio or peers form.
            try {
                factory = PeerConnectionFactory.builder()
                    .setAudioEncoderFactoryFactory(BuiltinAudioEncoderFactoryFactory())
                    .setAudioDecoderFactoryFactory(BuiltinAudioDecoderFactoryFactory())
                    .createPeerConnectionFactory()
            } catch (_: Throwable) {}
        }
        // 工厂建好后滞后再应用一次路由
        handler.postDelayed({ applyRoute() }, 700)
        registerRouteReceiver()
        DebugTrace.mark("rtc:factory")
        // The room is set before signaling starts.
        signaling.setRoom(roomId)
        signaling.start()
        // fetchTurn does blocking HTTP, so it runs on a daemon thread and posts its results back
        // to the handler.
        Thread({ fetchTurn() }, "rv-turn").apply { isDaemon = true }.start()
    }

    fun stop() {
        // Set first so pending heal, TURN retry and route tasks see it and do nothing.
        stopped = true
        unregisterRouteReceiver()
        signaling.stop()
        // Peers are closed before the track and factory they were built from are disposed; the
        // keys are copied because closePeer mutates the map.
        for (k in peers.keys.toList()) closePeer(k)
        peers.clear()
        remoteTracks.clear()
        for (k in restartAttempts.keys.toList()) restartAttempts.remove(k)
        lastRestartAt.clear()
        restartScheduled.clear()
        joinedOnce = false
        // Teardown order is track, source, factory, then the audio module, each failure swallowed
        // so the rest still runs.
        try { audioTrack?.dispose() } catch (_: Exception) {}
        try { audioSource?.dispose() } catch (_: Exception) {}
        audioTrack = null
        audioSource = null
        try { factory?.dispose() } catch (_: Exception) {}
        factory = null
        try { adm?.release() } catch (_: Throwable) {}
        adm = null
        // 离开语音: 模式复位(手动改的)
        try {
            (ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager).mode = AudioManager.MODE_NORMAL
        } catch (_: Throwable) {}
        // Credentials are dropped so the next start waits for a fresh TURN fetch before creating
        // peers.
        iceServers = emptyList()
        credsReady = false
    }

    // ===== 信令回调 =====
    override fun onJoined(self: String, peersList: List<String>) {
        Log.i("RvVoiceDiag", "onJoined peers=" + peersList.size + " creds=" + credsReady + " rejoin=" + joinedOnce)
        DebugTrace.mark("rtc:onJoined n=" + peersList.size + " creds=" + credsReady)
        // Captured before joinedOnce is set, so only the second and later joins count as rejoins.
        val rejoin = joinedOnce
        joinedOnce = true
        // Replaces desired; with credentials ready this also creates missing peers, which offer at
        // once if we are the offerer.
        setMembers(peersList)
        // onJoined 可能晚于 TURN 到达: 此时再逐个补 startOffer
        if (!credsReady) return
        for (p in peers.values.toList()) {
            // A peer holding any description has negotiated before; it needs work only on rejoin,
            // and only the offerer restarts directly while the other side asks it to.
            if (p.pc.localDescription != null || p.pc.remoteDescription != null) {
                // 重连后既有 peer 需重协商:
                // offerer 端直发 iceRestart,非 offerer 端请对方发
                if (rejoin) {
                    if (p.iAmOfferer) restartIce(p) else requestRestart(p)
                }
            } else if (p.iAmOfferer) {
                p.startOffer()
            }
        }
    }

    override fun onMemberJoin(did: String) {
        Log.i("RvVoiceDiag", "memberJoin " + did)
        DebugTrace.mark("rtc:onMemberJoin " + did + " creds=" + credsReady)
        addMember(did)
    }
    override fun onMemberLeave(did: String) { Log.i("RvVoiceDiag", "memberLeave " + did); removeMember(did) }
    override fun onOffer(from: String, sdpType: String, sdp: String) { Log.i("RvVoiceDiag", "onOffer from=" + from); handleOffer(from, sdpType, sdp, true) }

    /**
     * allowRetry is true from onOffer; a failed remote-description set is retried once after 600
     * ms inside guard.
     */
    internal fun handleOffer(from: String, sdpType: String, sdp: String, allowRetry: Boolean) {
        DebugTrace.mark("rtc:onOffer " + from)
        // An offer from an unknown sender adds it to desired and creates a peer without offering,
        // since this side answers; myDid is not filtered here.
        if (!desired.contains(from)) { desired.add(from); ensurePeer(from, startOfferIfNew = false) }
        // If ensurePeer could not build a peer (no factory or audio track), the offer is dropped.
        val p = peers[from] ?: return
        val offer = SessionDescription(SessionDescription.Type.OFFER, sdp)
        // setRemote 失败时延迟单次重试;重试本身不再重试
        p.pc.setRemoteDescription(sdpObserver(OfferReady(p)) {
            if (allowRetry) {
                handler.postDelayed({ guard("retryOffer", HandleOfferRetry(allowRetry, from, this, sdpType, sdp)) }, 600)
            }
        }, offer)
    }

    override fun onAnswer(from: String, sdpType: String, sdp: String) {
        Log.i("RvVoiceDiag", "onAnswer from=" + from)
        // Answers for dids without a peer are ignored.
        val p = peers[from] ?: return
        val answer = SessionDescription(SessionDescription.Type.ANSWER, sdp)
        p.pc.setRemoteDescription(sdpObserver(AnswerApplied(p)), answer)
    }

    override fun onIce(from: String, candidate: String, sdpMid: String?, sdpMLineIndex: Int) {
        if (candidate.isNotEmpty()) Log.d("RvVoiceDiag", "ice from=" + from)
        // Empty candidate strings are dropped.
        if (candidate.isEmpty()) return
        val p = peers[from] ?: return
        val ice = IceCandidate(sdpMid, sdpMLineIndex, candidate)
        // Candidates arriving before the remote description is applied wait in the peer's queue
        // until flushCandidates drains it.
        if (p.remoteDescSet) {
            try { p.pc.addIceCandidate(ice) } catch (_: Exception) {}
        } else p.enqueue(ice)
    }

    override fun onRestart(from: String) {
        Log.i("RvVoiceDiag", "onRestart from=" + from)
        val p = peers[from] ?: return
        // Only the offerer acts on a restart request, so the two sides never renegotiate at the
        // same time.
        if (p.iAmOfferer) restartIce(p)
    }

    /**
     * Loss of signaling is only recorded; no peer is touched.
     */
    override fun onDown() { Log.w("RvVoiceDiag", "signal down"); DebugTrace.mark("rtc:signal down") }

    // ===== 对端 ICE 重连自愈 =====
    internal fun onPeerIceState(p: WebrtcPeer, st: PeerConnection.IceConnectionState) {
        val did = p.did
        Log.i("RvVoiceDiag", "iceState did=" + did + " state=" + st)
        // Callbacks from a peer that was closed or replaced no longer match the map entry and are
        // ignored.
        if (peers[did] !== p) return  // 旧/已关对象的滞后回调
        if (st == PeerConnection.IceConnectionState.CONNECTED || st == PeerConnection.IceConnectionState.COMPLETED) {
            // A healthy connection clears the heal state, so a later failure starts again at
            // attempt 1.
            restartAttempts.remove(did)
            lastRestartAt.remove(did)
            restartScheduled.remove(did)
            return
        }
        // 只在 FAILED/DISCONNECTED 进入自愈:CHECKING 是重协商中正常中间态
        if (st != PeerConnection.IceConnectionState.FAILED && st != PeerConnection.IceConnectionState.DISCONNECTED) return
        // Peers for members who left, or with a heal already pending, get no new task.
        if (!desired.contains(did)) return
        if (restartScheduled.contains(did)) return
        restartScheduled.add(did)
        // FAILED is healed after 400 ms; DISCONNECTED waits 2000 ms, and the task rechecks the
        // state, so a connection that recovers in that time is left alone.
        val delayMs = if (st == PeerConnection.IceConnectionState.FAILED) 400L else 2000L
        handler.postDelayed({
            restartScheduled.remove(did)
            // Everything is rechecked when the task fires, because the session, membership or peer
            // object may have changed during the delay.
            if (stopped || !desired.contains(did) || peers[did] !== p) return@postDelayed
            val cur = p.pc.iceConnectionState()
            if (cur == PeerConnection.IceConnectionState.CONNECTED || cur == PeerConnection.IceConnectionState.COMPLETED) return@postDelayed
            if (p.iAmOfferer) restartIce(p) else requestRestart(p)
        }, delayMs)
    }

    // 非 offerer 端: 请远端(对端)走 iceRestart,避免双方同时重协商顶撞
    private fun requestRestart(p: WebrtcPeer) {
        // Requests within 2500 ms of the last one are dropped: a request at 10000 ms blocks one at
        // 12000 ms but lets one at 12600 ms through.
        val nowMs = SystemClock.elapsedRealtime()
        val last = lastRestartAt[p.did] ?: 0L
        if (nowMs - last < 2500L) return
        lastRestartAt[p.did] = nowMs
        DebugTrace.mark("rtc:requestRestart " + p.did)
        signaling.sendRestart(p.did)
    }

    // offerer 端: ICE 重启重协商(iceRestart 全新 ufrag/pwd + 新 offer)
    private fun restartIce(p: WebrtcPeer) {
        // A restart already in flight, a stopped session or a departed member ends here; the
        // restartInFlight flag is set below.
        if (p.restartInFlight) return
        if (stopped || !desired.contains(p.did)) return
        val nowMs = SystemClock.elapsedRealtime()
        val last = lastRestartAt[p.did] ?: 0L
        if (nowMs - last < 2000L) return
        val tries = restartAttempts[p.did] ?: 0
        // Six restarts are allowed, counted as tries 0 to 5; a call with tries at 6 rebuilds the
        // peer. closePeer clears the counters, and ensurePeer makes a new peer that offers, since
        // this side is the offerer.
        if (tries >= 6) {
            // 重试次数用尽: 拆了重建
            DebugTrace.mark("rtc:restart rebuild " + p.did)
            closePeer(p.did)
            ensurePeer(p.did)
            return
        }
        restartAttempts[p.did] = tries + 1
        lastRestartAt[p.did] = nowMs
        p.restartInFlight = true
        DebugTrace.mark("rtc:restartIce " + p.did + " try=" + (tries + 1))
        val mc = MediaConstraints()
        // The IceRestart constraint makes the new offer carry fresh ICE credentials on the
        // existing connection.
        mc.mandatory.add(MediaConstraints.KeyValuePair("IceRestart", "true"))
        p.pc.createOffer(object : SdpObserver {
            override fun onCreateSuccess(desc: SessionDescription) = guard("restartIce.onSuccess", RestartOfferSuccess(this@RtcEngine, desc, p))
            override fun onCreateFailure(err: String) = guard("restartIce.onCreateFailure", RestartOfferFailure(p, err))
            // This observer only serves createOffer, so the set callbacks do nothing.
            override fun onSetSuccess() {}
            override fun onSetFailure(err: String) {}
        }, mc)
    }

    // opus fmtp 补参数: 单声道、低码率(~24kbps)、FEC、DTX
    internal fun mungeSdp(desc: SessionDescription): SessionDescription {
        // The first opus/48000/2 rtpmap gives the payload type, and every fmtp line for that type
        // gets only the parameters it lacks, so existing values are kept. For example, "a=fmtp:111
        // minptime=10;useinbandfec=1" gains
        // ";usedtx=1;maxaveragebitrate=24000;stereo=0;sprop-stereo=0". Without an opus rtpmap, or
        // with no change made, or on any exception, the original description is returned.
        return try {
            var sdp = desc.description
            val m = Regex("a=rtpmap:(\\d+) opus/48000/2", RegexOption.IGNORE_CASE).find(sdp) ?: return desc
            val pt = m.groupValues[1]
            // Split and rejoined on CRLF, so the line endings of the SDP are kept.
            val lines = sdp.split("\r\n").toMutableList()
            var touched = false
            for (i in lines.indices) {
                val ln = lines[i]
                if (!ln.startsWith("a=fmtp:$pt")) continue
                // fmtp 可能是裸句柄行(无别的参数): 补成合法 "a=fmtp:PT k=v" 形态再追加
                var nl = if (ln == "a=fmtp:$pt") "$ln minptime=10" else ln
                if (!nl.contains("useinbandfec=")) nl += ";useinbandfec=1"
                if (!nl.contains("usedtx=")) nl += ";usedtx=1"
                if (!nl.contains("maxaveragebitrate=")) nl += ";maxaveragebitrate=24000"
                if (!nl.contains("stereo=")) nl += ";stereo=0"        // 协商期即声明单声道
                if (!nl.contains("sprop-stereo=")) nl += ";sprop-stereo=0"
                if (nl != ln) { lines[i] = nl; touched = true }
            }
            if (touched) {
                sdp = lines.joinToString("\r\n")
                SessionDescription(desc.type, sdp)
            } else desc
        } catch (_: Throwable) { desc }
    }

    // ===== 对端变更 →补齐/清理 =====
    fun setMembers(members: List<String>) {
        // A new set is built rather than cleared. myDid is excluded, so a list holding only
        // ourselves leaves desired empty and applyDiff closes every peer.
        desired = HashSet()
        for (d in members) if (d != myDid) desired.add(d)
        if (credsReady) applyDiff()
    }
    private fun addMember(did: String) {
        if (did == myDid) return
        desired.add(did)
        if (credsReady) applyDiff()
    }
    /**
     * Leaving closes the peer at once, whether or not credentials are ready.
     */
    private fun removeMember(did: String) { desired.remove(did); closePeer(did) }
    private fun applyDiff() {
        // ensurePeer may create nothing while the factory or track is missing; such dids stay
        // desired and are retried on the next applyDiff.
        for (d in desired) if (!peers.containsKey(d)) ensurePeer(d)
        // Keys are copied because closePeer removes from peers during the loop.
        for (k in peers.keys.toList()) if (!desired.contains(k)) closePeer(k)
    }

    // ===== 推麦/停麦 =====
    fun setMicState(active: Boolean, speaking: Boolean) {
        Log.i("RvVoiceDiag", "micState active=" + active + " speaking=" + speaking)
        micActive = active; wantSpeak = speaking
        applySpeaking()
    }
    /**
     * With active true and speaking false, the track stays enabled at volume 0. Without a track,
     * the stored flags are applied later by ensureAudio.
     */
    private fun applySpeaking() {
        val t = audioTrack ?: return
        try {
            if (t.enabled() != micActive) t.setEnabled(micActive)
            t.setVolume(if (wantSpeak) 1.0 else 0.0)
        }
        catch (e: Exception) { Log.w("RvVoice", "mic state failed", e) }
    }

    // guard: 异步回调体外套,把回调里抛的异常记到痕迹再吞
    internal fun guard(tag: String, body: () -> Unit) {
        // Any Throwable from a callback body is logged to the trace and swallowed instead of
        // reaching the caller.
        try { body() } catch (e: Throwable) {
            DebugTrace.mark("rtc:EXC " + tag + " " + e)
            Log.w("RvVoice", "callback " + tag, e)
        }
    }

    internal fun ensurePeer(did: String, startOfferIfNew: Boolean = true) {
        // A new peer needs both the factory and the local audio track, so none is built before
        // TURN credentials arrive.
        if (peers.containsKey(did)) return
        val f = factory ?: return
        val track = audioTrack ?: return
        DebugTrace.mark("rtc:peer create " + did)
        val p = WebrtcPeer(did, f, track)
        DebugTrace.mark("rtc:peer created " + did)
        peers[did] = p
        // A fresh peer starts with no heal history.
        restartAttempts.remove(did)
        lastRestartAt.remove(did)
        restartScheduled.remove(did)
        // Only the offerer starts an offer, and callers answering an offer pass false.
        if (startOfferIfNew && p.iAmOfferer) p.startOffer()
    }
    internal fun closePeer(did: String) {
        // The peer leaves the map before it is closed, so its late ICE callbacks fail the identity
        // check in onPeerIceState.
        val p = peers.remove(did) ?: return
        remoteTracks.remove(did)
        restartAttempts.remove(did)
        lastRestartAt.remove(did)
        restartScheduled.remove(did)
        try { p.pc.close() } catch (_: Exception) {}
        try { p.pc.dispose() } catch (_: Exception) {}
    }

    inner class WebrtcPeer(val did: String, f: PeerConnectionFactory, localTrack: AudioTrack) {
        /**
         * String order picks exactly one offerer per pair: with myDid "alice" and did "bob", alice
         * offers, while bob computes "bob" < "alice" as false and waits.
         */
        val iAmOfferer: Boolean = myDid < did
        lateinit var pc: PeerConnection
        /**
         * Set to true once a remote description is applied; while false, onIce queues candidates.
         */
        @Volatile var remoteDescSet = false
        @Volatile var localDescSet = false
        @Volatile var offerInFlight = false
        // ICE 重连自愈: ICE-restart 重协商在飞(防重入)
        @Volatile var restartInFlight = false
        private val candQueue = ArrayDeque<IceCandidate>()

        private val peerObserver = PeerObserver(this@RtcEngine, this)

        init {
            DebugTrace.mark("rtc:pc create " + did)
            // iceServers is read at creation time; because peers wait for the audio track, which
            // appears only after TURN arrives, the fetched servers are in place here.
            val cfg = PeerConnection.RTCConfiguration(iceServers)
            // Plan B semantics are requested inside try, so the default stays if the setting is
            // unavailable.
            try { cfg.sdpSemantics = PeerConnection.SdpSemantics.PLAN_B } catch (_: Throwable) {}
            pc = f.createPeerConnection(cfg, peerObserver)!!
            DebugTrace.mark("rtc:pc created " + did)
            // 用 addStream(携 "valmerix" 流 id)发麦
            try {
                // The local track is sent inside a stream with id "valmerix" through addStream; a
                // failure here leaves the peer without outgoing audio.
                val stream = f.createLocalMediaStream("valmerix")
                stream.addTrack(localTrack)
                pc.addStream(stream)
                DebugTrace.mark("rtc:addStream " + did)
            } catch (e: Throwable) { DebugTrace.mark("rtc:addStream FAIL " + e.message) }
        }

        fun startOffer() {
            // Any local description, set or pending, blocks a second offer.
            if (localDescSet || offerInFlight || pc.localDescription != null) return
            // The flag is set before createOffer, so a second call before the local description
            // exists returns early.
            offerInFlight = true
            DebugTrace.mark("rtc:createOffer " + did)
            pc.createOffer(OfferSdpObserver(this@RtcEngine, this), MediaConstraints())
        }

        fun answer() {
            pc.createAnswer(AnswerSdpObserver(this@RtcEngine, this), MediaConstraints())
        }

        /**
         * Queued candidates are added in arrival order by flushCandidates; candidates that fail to
         * add are dropped.
         */
        fun enqueue(c: IceCandidate) { candQueue.add(c) }
        fun flushCandidates() {
            while (true) {
                val c = candQueue.poll() ?: break
                try { pc.addIceCandidate(c) } catch (_: Exception) {}
            }
        }
    }

    /**
     * Used only for setLocal/setRemote calls, so onCreateSuccess is ignored; creation and set
     * failures both go to onFail, which defaults to SdpNoop.
     */
    internal fun sdpObserver(onOk: () -> Unit, onFail: () -> Unit = SdpNoop): SdpObserver = object : SdpObserver {
        override fun onCreateSuccess(desc: SessionDescription) {}
        override fun onSetSuccess() = guard("sdpObserver.onSetSuccess", SdpSetSuccess(onOk))
        override fun onCreateFailure(err: String) = guard("sdpObserver.onCreateFailure", SdpCreateFailure(err, onFail))
        override fun onSetFailure(err: String) = guard("sdpObserver.onSetFailure", SdpSetFailure(err, onFail))
    }

    // ===== TURN =====
    private fun fetchTurn() {
        try {
            // The stored auth token is loaded only when none is set.
            if (RvHttp.authToken == null) RvHttp.authToken = RvAuthStore.token()
            val r = RvHttp.get("/rtc/turn")
            // An HTTP error, missing urls, username or credential, or any exception schedules
            // another fetch through retryTurn.
            if (!r.ok) { Log.w("RvVoice", "turn http " + r.code); retryTurn(); return }
            val j = JSONObject(r.body)
            val urls = ArrayList<String>()
            // TURN urls come first, then STUN urls, and every server uses the same username and
            // credential.
            j.optJSONArray("turnUrls")?.let { a -> for (i in 0 until a.length()) urls.add(a.getString(i)) }
            j.optJSONArray("stunUrls")?.let { a -> for (i in 0 until a.length()) urls.add(a.getString(i)) }
            val user = j.optString("username")
            val cred = j.optString("credential")
            if (urls.isEmpty() || user.isEmpty() || cred.isEmpty()) { retryTurn(); return }
            val servers = ArrayList<PeerConnection.IceServer>()
            for (u in urls) {
                servers.add(PeerConnection.IceServer(u, user, cred))
            }
            // State changes run on the handler. ensureAudio must come before applyDiff, because
            // ensurePeer needs the track, and applySpeaking applies the mic flags to it.
            handler.post {
                iceServers = servers
                credsReady = true
                DebugTrace.mark("rtc:turn ok n=" + servers.size)
                ensureAudio()
                applyDiff()
                applySpeaking()
            }
        } catch (e: Exception) {
            Log.w("RvVoice", "turn fetch failed", e)
            retryTurn()
        }
    }
    private fun retryTurn() {
        if (stopped) return
        // stopped is checked both when scheduling and when the 5 s delay ends; each retry starts a
        // new daemon thread.
        handler.postDelayed({ if (!stopped) Thread({ fetchTurn() }, "rv-turn").apply { isDaemon = true }.start() }, 5000)
    }

    private fun ensureAudio() {
        // Idempotent: the track is created once per session and cleared only by stop.
        if (audioTrack != null) return
        val f = factory ?: return
        DebugTrace.mark("rtc:audio create")
        try {
            val ac = MediaConstraints().apply {
                mandatory.add(MediaConstraints.KeyValuePair("googEchoCancellation", "true"))
                mandatory.add(MediaConstraints.KeyValuePair("googNoiseSuppression", "true"))
                mandatory.add(MediaConstraints.KeyValuePair("googAutoGainControl", "true"))
            }
            audioSource = f.createAudioSource(ac)
            audioTrack = f.createAudioTrack("local_audio", audioSource)
            // The new track takes the mic flags recorded before it existed.
            audioTrack?.setEnabled(micActive)
            audioTrack?.setVolume(if (wantSpeak) 1.0 else 0.0)
            DebugTrace.mark("rtc:audio ok")
        } catch (e: Exception) { Log.w("RvVoice", "audio init failed", e) }
    }

    // ===== 路由 =====
    fun setSpeakerOn(on: Boolean) { speakerPreferred = on; handler.post { applyRoute() } }
    /**
     * The flag changes on the handler, and every known remote track's volume is re-applied there.
     */
    fun setSpeakerMute(mute: Boolean) {
        handler.post {
            speakerMuted = mute
            for (set in remoteTracks.values) for (t in set) applyRemoteVolume(t)
            DebugTrace.mark("rtc:speakerMute=" + mute)
        }
    }
    /**
     * A new track gets the current mute state at once.
     */
    internal fun addRemoteTrack(did: String, t: AudioTrack) {
        val set = remoteTracks.getOrPut(did) { HashSet() }
        set.add(t)
        applyRemoteVolume(t)
    }
    internal fun removeRemoteTrack(did: String, t: AudioTrack) {
        remoteTracks[did]?.remove(t)
        // Empty sets are removed, so remoteTracks keeps only dids with live tracks.
        remoteTracks[did]?.let { if (it.isEmpty()) remoteTracks.remove(did) }
    }
    private fun applyRemoteVolume(t: AudioTrack) {
        // Unmuted tracks play at REMOTE_GAIN (1.6); muted tracks at 0.0.
        try { t.setVolume(if (speakerMuted) 0.0 else REMOTE_GAIN) } catch (_: Throwable) {}
    }

    private fun applyRoute() {
        // Communication mode is set on every routing pass, then API 31+ devices try the modern
        // path and fall back to the legacy path when it returns false.
        if (stopped) return
        try {
            val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            // 通讯模式: 让系统 AEC 生效
            try { am.mode = AudioManager.MODE_IN_COMMUNICATION } catch (_: Throwable) {}
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && applyRouteModern(am)) return
            applyRouteLegacy(am)
        } catch (e: Throwable) {
            Log.w("RvVoice", "route failed", e)
        }
    }

    // 现代路径(API 31+): 从可用通信设备里按优先级点名选目标类型
    private fun applyRouteModern(am: AudioManager): Boolean {
        return try {
            // Called by reflection; a missing result or an empty device list returns false, which
            // sends the caller to the legacy path.
            val devs = am.javaClass.getMethod("getAvailableCommunicationDevices").invoke(am) as? List<*>
                ?: return false
            if (devs.isEmpty()) return false
            // Earpiece only when the speaker is not preferred; otherwise the order is SCO, wired,
            // USB, A2DP, then built-in speaker. With SCO and speaker both available, SCO wins.
            val want = if (!speakerPreferred) {
                intArrayOf(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE)
            } else {
                intArrayOf(AudioDeviceInfo.TYPE_BLUETOOTH_SCO, AudioDeviceInfo.TYPE_WIRED_HEADSET,
                    AudioDeviceInfo.TYPE_USB_HEADSET, AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
                    AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)
            }
            var target: Any? = null
            var tt = -1
            // The outer loop runs over wanted types, so the first type found in that order wins,
            // whatever order the devices are listed in.
            for (t in want) {
                for (d in devs) {
                    val type = d?.javaClass?.getMethod("getType")?.invoke(d) as? Int ?: continue
                    if (type == t) { target = d; tt = type; break }
                }
                if (target != null) break
            }
            val info = target ?: return false
            // Any target other than SCO turns legacy Bluetooth SCO off first.
            if (tt != AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                try { am.stopBluetoothSco() } catch (_: Throwable) {}
                try { am.setBluetoothScoOn(false) } catch (_: Throwable) {}
            }
            // The boolean from setCommunicationDevice is returned, so a refused device falls
            // through to legacy routing.
            val ok = am.javaClass.getMethod("setCommunicationDevice", AudioDeviceInfo::class.java)
                .invoke(am, info) as? Boolean ?: false
            DebugTrace.mark("rtc:route modern type=" + tt + " ok=" + ok)
            ok
        } catch (e: Throwable) {
            Log.w("RvVoice", "modern route failed", e)
            false
        }
    }

    // 传统路径: 听筒硬锁 / wired > bt > speaker
    private fun applyRouteLegacy(am: AudioManager) {
        // Earpiece mode forces SCO and speakerphone off, whatever is connected.
        if (!speakerPreferred) {
            try { am.stopBluetoothSco() } catch (_: Throwable) {}
            am.isBluetoothScoOn = false
            am.isSpeakerphoneOn = false
            DebugTrace.mark("rtc:route earpiece")
            return
        }
        // Priority is wired, then a connected Bluetooth headset profile, then speakerphone.
        val wired = try { am.isWiredHeadsetOn } catch (_: Throwable) { false }
        val btOn = try {
            val adapter = BluetoothAdapter.getDefaultAdapter()
            adapter != null && adapter.isEnabled && adapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED
        } catch (_: Throwable) { false }
        if (wired) {
            am.stopBluetoothSco(); am.isBluetoothScoOn = false; am.isSpeakerphoneOn = false
            DebugTrace.mark("rtc:route wired")
        } else if (btOn) {
            am.startBluetoothSco(); am.isBluetoothScoOn = true; am.isSpeakerphoneOn = false
            DebugTrace.mark("rtc:route bt")
        } else {
            am.stopBluetoothSco(); am.isBluetoothScoOn = false; am.isSpeakerphoneOn = true
            DebugTrace.mark("rtc:route speaker")
        }
    }

    private fun registerRouteReceiver() {
        try {
            val f = IntentFilter().apply {
                addAction(Intent.ACTION_HEADSET_PLUG)
                addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY)
                // Bluetooth headset connection and adapter state changes are matched by their
                // action strings.
                addAction("android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED")
                addAction("android.bluetooth.adapter.action.STATE_CHANGED")
            }
            ctx.registerReceiver(routeReceiver, f)
        } catch (e: Throwable) { Log.w("RvVoice", "reg route rx failed", e) }
    }
    private fun unregisterRouteReceiver() {
        // Unregistering one that is not registered throws, which is swallowed, so stop works even
        // if registration failed.
        try { ctx.unregisterReceiver(routeReceiver) } catch (_: Throwable) {}
    }

    companion object {
        /**
         * Playback gain for unmuted remote tracks.
         */
        private const val REMOTE_GAIN = 1.6
        @Volatile private var inited = false
        private val initLock = Any()
        /**
         * Double-checked locking on a volatile flag runs WebRTC initialization once per process,
         * using the application context.
         */
        fun ensureInit(context: Context) {
            if (inited) return
            synchronized(initLock) {
                if (inited) return
                PeerConnectionFactory.initialize(
                    PeerConnectionFactory.InitializationOptions.builder(context.applicationContext)
                        .setEnableInternalTracer(false)
                        .createInitializationOptions()
                )
                inited = true
            }
        }
    }
}
