package com.valmerix.app.rtc

import android.util.Log
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/**
 * SdpObserver for a peer's createAnswer flow. Each callback runs inside
 * [RtcEngine]'s `guard` helper so an exception in the SDP handling does not
 * propagate into the WebRTC callback thread.
 */
internal class AnswerSdpObserver(
    private val engine: RtcEngine,
    private val peer: RtcEngine.WebrtcPeer,
) : SdpObserver {
    override fun onCreateSuccess(desc: SessionDescription) = engine.guard("createAnswer.onSuccess") {
        val munged = engine.mungeSdp(desc)
        // localDescSet becomes true only when setLocalDescription reports success, not when it is
        // called.
        peer.pc.setLocalDescription(engine.sdpObserver({ peer.localDescSet = true }), munged)
        // The answer sent is the munged SDP that was applied locally, so both sides negotiate on
        // the same text.
        engine.signaling.sendAnswer(peer.did, "answer", munged.description)
    }
    override fun onCreateFailure(err: String) = engine.guard("createAnswer.onCreateFailure") {
        Log.w("RvVoice", "answer fail $err")
    }
    override fun onSetSuccess() = Unit
    override fun onSetFailure(err: String) = Unit
}
