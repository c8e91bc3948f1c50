package com.valmerix.app.rtc

import android.util.Log

/**
 * Failure path for a peer's offer creation: clears the in-flight flag
 * and logs the error.
 */
internal class StartOfferCreateFailure(
    private val peer: RtcEngine.WebrtcPeer,
    private val err: String,
) : () -> Unit {
    override fun invoke() {
        // Cleared first, so the peer no longer counts as having an offer pending.
        peer.offerInFlight = false
        Log.w("RvVoice", "offer fail $err")
    }
}
