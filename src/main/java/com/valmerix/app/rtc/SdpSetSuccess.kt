/*
 * Records a successful description set in the debug trace, then runs the success callback.
 */
package com.valmerix.app.rtc

import com.valmerix.app.DebugTrace

internal class SdpSetSuccess(private val onSuccess: () -> Unit) : () -> Unit {
        override fun invoke() { DebugTrace.mark("rtc:setDesc ok"); onSuccess() }
    }
