/*
 * Does the same as the muted listener, but reaches the player through a shared reference. Each use
 * reads the reference again, so the player held there when the surface appears is the one
 * attached, positioned and started. Failures from positioning or starting are dropped.
 */
package com.valmerix.app

import android.app.Activity
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.view.Surface
import android.view.TextureView
import kotlin.jvm.internal.Ref

internal class VideoWithAudioSurfaceListener(
    private val videoMp: Ref.ObjectRef<MediaPlayer>,
    private val textureView: TextureView,
    private val activity: Activity,
    private val started: Ref.BooleanRef
) : TextureView.SurfaceTextureListener {
    override fun onSurfaceTextureAvailable(st: SurfaceTexture, w: Int, h: Int) {
        videoMp.element.setSurface(Surface(st))
        try { GiftEffectManager.positionVideo(textureView, videoMp.element.videoWidth, videoMp.element.videoHeight, activity) } catch (_: Exception) {}
        // The flag is set before start, so it reads true even when start fails.
        started.element = true
        try { videoMp.element.start() } catch (_: Exception) {}
    }
    override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, w: Int, h: Int) {}
    override fun onSurfaceTextureDestroyed(st: SurfaceTexture): Boolean = true
    override fun onSurfaceTextureUpdated(st: SurfaceTexture) {}
}
