/*
 * Ends a failed restart offer by clearing restartInFlight and logging the error as a warning.
 */
package com.valmerix.app.rtc

import android.util.Log

internal class RestartOfferFailure(private val peer: RtcEngine.WebrtcPeer, private val err: String) : () -> Unit {
        override fun invoke() { peer.restartInFlight = false; Log.w("RvVoice", "restart offer fail " + err) }
    }
