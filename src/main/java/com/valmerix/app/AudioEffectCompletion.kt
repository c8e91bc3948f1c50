package com.valmerix.app

/** No-op callback used by [GiftEffectManager.showAudioEffect]. */
object AudioEffectCompletion : () -> Unit {
    /**
     * Does nothing, so callers passing it take no action when it is called.
     */
    override fun invoke() { }
}
