/*
 * Marks the remote description applied, calls flushCandidates, then clears the restart-in-flight
 * flag.
 */
package com.valmerix.app.rtc

internal class AnswerApplied(private val peer: RtcEngine.WebrtcPeer) : () -> Unit {
        override fun invoke() { peer.remoteDescSet = true; peer.flushCandidates(); peer.restartInFlight = false }
    }
