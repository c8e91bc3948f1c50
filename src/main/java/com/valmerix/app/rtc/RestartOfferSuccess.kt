/*
 * Munges a created restart offer and sets it locally. Only after the set succeeds is it sent
 * through signaling, and restartInFlight clears either way.
 */
package com.valmerix.app.rtc

import org.webrtc.SessionDescription

internal class RestartOfferSuccess(private val engine: RtcEngine, private val desc: SessionDescription, private val peer: RtcEngine.WebrtcPeer) : () -> Unit {
                override fun invoke() { val out = engine.mungeSdp(desc); peer.pc.setLocalDescription(engine.sdpObserver({ peer.localDescSet = true; peer.restartInFlight = false; engine.signaling.sendOffer(peer.did, out.type.name.lowercase(), out.description) }, { peer.restartInFlight = false }), out) }
            }
