/*
 * Marks the remote description set, calls flushCandidates, then has the peer produce its answer.
 */
package com.valmerix.app.rtc

internal class OfferReady(private val peer: RtcEngine.WebrtcPeer) : () -> Unit {
        override fun invoke() { peer.remoteDescSet = true; peer.flushCandidates(); peer.answer() }
    }
