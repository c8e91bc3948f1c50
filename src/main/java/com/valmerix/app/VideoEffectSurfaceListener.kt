/*
 * Waits for the texture's surface, attaches the player to it, scales the picture to fit the screen
 * without distortion, and starts playback.
 */
package com.valmerix.app

import android.app.Activity
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.view.Surface
import android.view.TextureView

internal class VideoEffectSurfaceListener(
    private val mp: MediaPlayer,
    private val activity: Activity,
    private val textureView: TextureView
) : TextureView.SurfaceTextureListener {
    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        mp.setSurface(Surface(surface))
        val vw = mp.videoWidth; val vh = mp.videoHeight
        val dm = activity.resources.displayMetrics
        val sw = dm.widthPixels.toFloat()
        val sh = dm.heightPixels.toFloat()
        // This picks the largest scale that keeps the whole video on screen. For a 1080x1920
        // screen and 1280x720 video, scale=min(0.84375, 2.67)=0.84375, giving sx=1.0 and sy≈0.32
        // around the screen centre.
        val scale = minOf(sw / vw, sh / vh)
        val matrix = Matrix()
        matrix.setScale(vw * scale / sw, vh * scale / sh, sw / 2f, sh / 2f)
        // The transform is applied only when both video dimensions are positive; playback starts
        // either way.
        if (vw > 0 && vh > 0) textureView.setTransform(matrix)
        mp.start()
    }
    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {}
    /**
     * Returning true lets the view release the SurfaceTexture itself.
     */
    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean = true
    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}
}
