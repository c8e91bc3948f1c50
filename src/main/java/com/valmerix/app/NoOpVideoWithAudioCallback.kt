package com.valmerix.app

/**
 * Callback whose invoke is empty and returns without any effect.
 */
internal object NoOpVideoWithAudioCallback : () -> Unit { override fun invoke() {} }
