package com.valmerix.app.gifts

// فشل قناة التشخيص يُكتم.
internal object FireDiagError : (Exception) -> Unit {
    /**
     * Nothing is rethrown, so a failed diagnostic never reaches callers.
     */
    override fun invoke(it: Exception) {}
}
