/*
 * Implements VoiceTransport by forwarding each call unchanged to one RtcEngine built from the
 * given handler, context and myDid.
 */
package com.valmerix.app.rtc

import android.content.Context
import android.os.Handler

/**
 * Adapter: the WebRTC-mesh engine ([RtcEngine]) behind the [VoiceTransport] seam.
 * Pure delegation.
 */
class MeshVoiceEngine(handler: Handler, ctx: Context, myDid: String) : VoiceTransport {

    /**
     * Created once per adapter, so start and stop always reach the same engine instance.
     */
    private val engine = RtcEngine(handler, ctx, myDid)

    override fun start(roomId: String) = engine.start(roomId)
    override fun stop() = engine.stop()
    override fun setMicState(active: Boolean, speaking: Boolean) = engine.setMicState(active, speaking)
    override fun setSpeakerMute(mute: Boolean) = engine.setSpeakerMute(mute)
    override fun setSpeakerOn(on: Boolean) = engine.setSpeakerOn(on)
}
