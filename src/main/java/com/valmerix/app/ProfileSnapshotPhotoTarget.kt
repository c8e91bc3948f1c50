/*
 * Glide target used by ProfileSnapshotPhotoHandler; it passes each bitmap, possibly null, to
 * applyProfileBitmap instead of setting it on the view.
 */
package com.valmerix.app

import android.graphics.Bitmap
import android.widget.ImageView
import com.bumptech.glide.request.target.BitmapImageViewTarget

internal class ProfileSnapshotPhotoTarget(
    private val fragment: ProfileFragment,
    view: ImageView,
) : BitmapImageViewTarget(view) {
    override fun setResource(bmp: Bitmap?) {
        fragment.applyProfileBitmap(bmp)
    }
}
