/*
 * Relays one peer's connection events to the engine. Local ICE candidates go straight to signaling
 * on the callback thread. ICE state changes and remote audio track additions and removals are
 * posted to the engine's handler, so the engine handles them on that handler's thread. The
 * remaining callbacks do nothing.
 */
package com.valmerix.app.rtc

import com.valmerix.app.DebugTrace
import org.webrtc.AudioTrack
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.RtpReceiver

/**
 * Peer connection observer for a single peer. Wraps every callback in
 * `engine.guard` so a failure in any single path can't crash the process.
 */
internal class PeerObserver(
    private val engine: RtcEngine,
    private val peer: RtcEngine.WebrtcPeer,
) : PeerConnection.Observer {
    override fun onSignalingChange(state: PeerConnection.SignalingState) = engine.guard("onSignalingChange") { }
    override fun onIceConnectionChange(state: PeerConnection.IceConnectionState) = engine.guard("onIceConnectionChange") {
        // Posted rather than called inline, so onPeerIceState runs on the handler's thread and not
        // on the WebRTC callback thread.
        engine.handler.post { engine.onPeerIceState(peer, state) }
    }
    override fun onIceConnectionReceivingChange(receiving: Boolean) = engine.guard("onIceConnectionReceivingChange") { }
    override fun onIceGatheringChange(state: PeerConnection.IceGatheringState) = engine.guard("onIceGatheringChange") { }
    override fun onIceCandidate(candidate: IceCandidate) = engine.guard("onIceCandidate") {
        // Sent at once without posting; sdpMid and sdpMLineIndex go along so the remote side can
        // match the candidate to its media line.
        engine.signaling.sendIce(peer.did, candidate.sdp, candidate.sdpMid, candidate.sdpMLineIndex)
    }
    override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) = engine.guard("onIceCandidatesRemoved") { }
    @Suppress("DEPRECATION")
    override fun onAddStream(stream: MediaStream) = engine.guard("onAddStream") {
        // Only the first audio track is used; a stream with no audio leaves the guard block early
        // and posts nothing.
        val track = stream.audioTracks.firstOrNull() ?: return@guard
        engine.handler.post { engine.addRemoteTrack(peer.did, track) }
    }
    @Suppress("DEPRECATION")
    override fun onRemoveStream(stream: MediaStream) = engine.guard("onRemoveStream") {
        // The tracks are copied into a list now, so the posted block works on this list.
        val tracks = stream.audioTracks.toList()
        engine.handler.post { tracks.forEach { engine.removeRemoteTrack(peer.did, it) } }
    }
    override fun onDataChannel(channel: DataChannel) = engine.guard("onDataChannel") { }
    override fun onRenegotiationNeeded() = engine.guard("onRenegotiationNeeded") { }
    override fun onAddTrack(receiver: RtpReceiver, streams: Array<out MediaStream>) = engine.guard("onAddTrack") {
        DebugTrace.mark("rtc:onAddTrack")
        // Prefer the stream's first audio track, fall back to the receiver's track.
        val streamTrack = streams.firstOrNull()?.audioTracks?.firstOrNull()
        // The safe cast yields null for a non-audio receiver track instead of throwing.
        val receiverTrack = receiver.track() as? AudioTrack
        // With no streams and a video receiver track, both values are null, so nothing is posted.
        val track = streamTrack ?: receiverTrack ?: return@guard
        engine.handler.post { engine.addRemoteTrack(peer.did, track) }
    }
}
