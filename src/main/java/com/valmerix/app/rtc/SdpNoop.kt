/*
 * A do-nothing callback usable wherever a () -> Unit is required.
 */
package com.valmerix.app.rtc

internal object SdpNoop : () -> Unit {
        override fun invoke() {}
    }
