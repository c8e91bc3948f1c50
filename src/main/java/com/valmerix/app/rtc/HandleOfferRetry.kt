package com.valmerix.app.rtc

import com.valmerix.app.DebugTrace

internal class HandleOfferRetry(private val allowRetry: Boolean, private val from: String, private val engine: RtcEngine, private val sdpType: String, private val sdp: String) : () -> Unit {
        /**
         * Does nothing when allowRetry is false; the retry passes false, so an offer is reapplied
         * at most once.
         */
        override fun invoke() { if (allowRetry) {
            // Rebuild the peer and apply the offer once more, without a further retry.
            DebugTrace.mark("rtc:onOffer retry " + from)
            engine.closePeer(from); engine.desired.add(from); engine.ensurePeer(from, false); engine.handleOffer(from, sdpType, sdp, allowRetry = false)
        } }
    }
