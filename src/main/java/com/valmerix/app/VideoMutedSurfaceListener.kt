/*
 * Attaches a muted player to the texture's surface when the surface becomes available, sizes the
 * view through positionVideo, marks playback as started and starts the player. Errors from
 * positioning or starting are caught and dropped, so the call always returns normally.
 */
package com.valmerix.app

import android.app.Activity
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.view.Surface
import android.view.TextureView
import kotlin.jvm.internal.Ref

// Muted-video surface listener: positions and starts the player once the surface is available.
internal class VideoMutedSurfaceListener(
    private val mp: MediaPlayer,
    private val textureView: TextureView,
    private val activity: Activity,
    private val started: Ref.BooleanRef
) : TextureView.SurfaceTextureListener {
    override fun onSurfaceTextureAvailable(st: SurfaceTexture, w: Int, h: Int) {
        mp.setSurface(Surface(st))
        try { GiftEffectManager.positionVideo(textureView, mp.videoWidth, mp.videoHeight, activity) } catch (_: Exception) {}
        // The flag is set before start, so it reads true even if start throws.
        started.element = true
        try { mp.start() } catch (_: Exception) {}
    }
    override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, w: Int, h: Int) {}
    /**
     * Returning true lets the view release the SurfaceTexture itself.
     */
    override fun onSurfaceTextureDestroyed(st: SurfaceTexture): Boolean = true
    override fun onSurfaceTextureUpdated(st: SurfaceTexture) {}
}
