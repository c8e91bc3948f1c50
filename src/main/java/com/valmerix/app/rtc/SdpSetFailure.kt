/*
 * Logs a failed description set as a warning, then runs the given failure callback.
 */
package com.valmerix.app.rtc

import android.util.Log

internal class SdpSetFailure(private val err: String, private val onFailure: () -> Unit) : () -> Unit {
        override fun invoke() { Log.w("RvVoice", "sdp set fail: " + err); onFailure() }
    }
