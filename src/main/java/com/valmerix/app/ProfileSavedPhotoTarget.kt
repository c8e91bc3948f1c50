/*
 * Glide target that hands the decoded bitmap, possibly null, to the fragment's applyProfileBitmap
 * instead of the default setting on the view.
 */
package com.valmerix.app

import android.graphics.Bitmap
import android.widget.ImageView
import com.bumptech.glide.request.target.BitmapImageViewTarget

internal class ProfileSavedPhotoTarget(
    private val fragment: ProfileFragment,
    view: ImageView,
) : BitmapImageViewTarget(view) {
    override fun setResource(bmp: Bitmap?) {
        fragment.applyProfileBitmap(bmp)
    }
}
