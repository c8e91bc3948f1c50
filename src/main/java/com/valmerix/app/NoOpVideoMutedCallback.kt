package com.valmerix.app

/**
 * Callback with an empty invoke; calling it changes no state.
 */
internal object NoOpVideoMutedCallback : () -> Unit { override fun invoke() {} }
