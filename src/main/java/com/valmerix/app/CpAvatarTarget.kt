/*
 * Glide target that draws each loaded bitmap into the image view as a circle through
 * AvatarRenderer.circle, and falls back to the system default app icon when the resource is null.
 */
package com.valmerix.app

import android.graphics.Bitmap
import android.widget.ImageView
import com.bumptech.glide.request.target.BitmapImageViewTarget

internal class CpAvatarTarget(
    private val imageView: ImageView,
) : BitmapImageViewTarget(imageView) {
    override fun setResource(resource: Bitmap?) {
        if (resource != null) {
            imageView.setImageBitmap(AvatarRenderer.circle(resource))
        } else {
            imageView.setImageResource(android.R.drawable.sym_def_app_icon)
        }
    }
}
