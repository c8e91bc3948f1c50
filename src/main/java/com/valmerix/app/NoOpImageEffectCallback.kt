package com.valmerix.app

/**
 * Callback whose invoke does nothing, so calling it has no effect.
 */
internal object NoOpImageEffectCallback : () -> Unit { override fun invoke() {} }
