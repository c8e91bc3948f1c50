package com.valmerix.app

/** Called if the snapshot read fails. Invokes [noMediaFallback]. */
class AdminCustomErrorHandler(
    private val noMediaFallback: () -> Unit
) : (Exception) -> Unit {
    /**
     * A failed read is handled the same as a gift with no media.
     */
    override fun invoke(exception: Exception) = noMediaFallback()
}
