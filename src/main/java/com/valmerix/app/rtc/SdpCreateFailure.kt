/*
 * Logs a failed SDP creation as a warning, then runs the supplied failure callback.
 */
package com.valmerix.app.rtc

import android.util.Log

internal class SdpCreateFailure(private val err: String, private val onFailure: () -> Unit) : () -> Unit {
        override fun invoke() { Log.w("RvVoice", "sdp create fail: " + err); onFailure() }
    }
