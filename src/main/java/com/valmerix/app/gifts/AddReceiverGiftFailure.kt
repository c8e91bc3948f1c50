/*
 * Reports a failed receiver-gift lookup by posting the exception text as diagnostics.
 */
package com.valmerix.app.gifts

internal object AddReceiverGiftFailure : (Exception) -> Unit {
    override fun invoke(e: Exception) { GiftSender.diag("g340-fail", e.toString()) }
}
