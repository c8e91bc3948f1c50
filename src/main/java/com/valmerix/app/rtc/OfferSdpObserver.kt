/*
 * Reacts to the outcome of createOffer for one peer. A created offer is munged, set as the local
 * description and sent through signaling. A creation failure goes to StartOfferCreateFailure via
 * engine.guard.
 */
package com.valmerix.app.rtc

import com.valmerix.app.DebugTrace
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

internal class OfferSdpObserver(private val engine: RtcEngine, private val peer: RtcEngine.WebrtcPeer) : SdpObserver {
        override fun onCreateSuccess(desc: SessionDescription) { engine.guard("createOffer.onSuccess") {
            DebugTrace.mark("rtc:offer created " + peer.did)
            val out = engine.mungeSdp(desc)
            // A failing debug dump must not stop the offer.
            runCatching { DebugTrace.dump("sdp", out.description) }
            // Both outcomes of the set clear offerInFlight; only success marks localDescSet.
            peer.pc.setLocalDescription(engine.sdpObserver({ peer.localDescSet = true; peer.offerInFlight = false }, { peer.offerInFlight = false }), out)
            DebugTrace.mark("rtc:setLocal done " + peer.did)
            // Sent without waiting for the set to finish; the enum name is lowercased, e.g. OFFER
            // becomes offer.
            engine.signaling.sendOffer(peer.did, out.type.name.lowercase(), out.description)
            DebugTrace.mark("rtc:offer sent " + peer.did)
        } }
        override fun onCreateFailure(err: String) { engine.guard("createOffer.onCreateFailure", StartOfferCreateFailure(peer, err)) }
        override fun onSetSuccess() {}
        override fun onSetFailure(err: String) {}
    }
