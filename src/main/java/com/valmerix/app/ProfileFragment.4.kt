package com.valmerix.app

import android.content.SharedPreferences
import android.graphics.Bitmap
import android.util.Base64
import android.widget.ImageView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.BitmapImageViewTarget
import com.valmerix.app.rv.RvHttp
import com.valmerix.rvdb.DatabaseReference
import com.valmerix.rvdb.RvDatabase
import java.io.ByteArrayOutputStream
import java.io.File

// This file shows part 4 of the ProfileFragment class: photo upload and the
// loading and display of the saved profile picture and GIF avatar.
// Used here, declared in other parts:
//   private fun scaleToMax(src: Bitmap, max: Int): Bitmap
class ProfileFragment : Fragment() {

    private lateinit var prefs: SharedPreferences
    private var currentVipLevel = 0
    var gifAvatarUrl = ""
    var showingGif = false
    var shownGifUrl = ""
    lateinit var profileImage: ImageView
    val db: DatabaseReference = RvDatabase.getInstance().reference

    private fun uploadPhoto(bitmap: Bitmap) {
        // Without a signed-in user nothing is uploaded and no message is shown.
        val uid = AppSession.uid() ?: return
        // Longest side is capped at 512 pixels before JPEG quality 85 to keep uploads small.
        val scaled = scaleToMax(bitmap, 512)
        val out = ByteArrayOutputStream()
        scaled.compress(Bitmap.CompressFormat.JPEG, 85, out)
        val bytes = out.toByteArray()

        RvHttp.asyncResult(
            { RvHttp.uploadPhotoRequest(uid, bytes) },
            { url ->
                if (!isAdded || activity == null) return@asyncResult
                // Relative paths returned by the server are made absolute
                val fullUrl = if (url.startsWith("http")) url
                              else "https://media-host.example$url"
                // The view reloads only after the database write succeeds.
                db.child("users").child(uid).child("image")
                    .setValue(fullUrl)
                    .addOnSuccessListener { if (isAdded) loadSavedPhoto() }
                    .addOnFailureListener { err ->
                        if (isAdded) {
                            Toast.makeText(requireContext(), L10n.t("❌ فشل رفع الصورة") + ": ${err.message}", Toast.LENGTH_LONG).show()
                        }
                    }
            },
            { e ->
                if (!isAdded || activity == null) return@asyncResult
                // Upload failed: store a small inline thumbnail instead
                val thumb = scaleToMax(bitmap, 128)
                val thumbOut = ByteArrayOutputStream()
                thumb.compress(Bitmap.CompressFormat.JPEG, 60, thumbOut)
                // NO_WRAP keeps the base64 text on a single line, as a data URI needs.
                val thumbB64 = "data:image/jpeg;base64," + Base64.encodeToString(
                    thumbOut.toByteArray(), Base64.NO_WRAP
                )
                db.child("users").child(uid).child("image").setValue(thumbB64)
                Toast.makeText(requireContext(), L10n.t("❌ فشل رفع الصورة") + ": ${e.message}", Toast.LENGTH_LONG).show()
            }
        )
    }

    /**
     * Source order is GIF avatar while VIP is active, then the local file in photo_path, then the
     * database "image" value, then the older "photoUrl" value. The first one found wins.
     */
    fun loadSavedPhoto() {
        // VIP يستخدم صورة GIF متحركة بدل الصورة الثابتة
        if (gifAvatarUrl.isNotBlank() && VipGlow.isActive(currentVipLevel)) {
            // Reload only when the GIF URL changed, so repeated calls don't restart the animation.
            if (!showingGif || shownGifUrl != gifAvatarUrl) {
                showingGif = true
                shownGifUrl = gifAvatarUrl
                VipGlow.clipCircle(profileImage, true)
                Glide.with(this)
                    .load(gifAvatarUrl)
                    .centerCrop()
                    .into(profileImage)
            }
            return
        }
        // Leaving GIF mode removes the circle clip and clears the Glide request, so a late GIF
        // frame can't replace the static picture.
        if (showingGif) {
            showingGif = false
            shownGifUrl = ""
            VipGlow.clipCircle(profileImage, false)
            runCatching { Glide.with(this).clear(profileImage) }
        }

        val savedPath = prefs.getString("photo_path", null)
        if (savedPath != null) {
            val file = File(savedPath)
            // If the saved file was deleted, fall through to the database copy.
            if (file.exists()) {
                Glide.with(this)
                    .asBitmap()
                    .load(file)
                    .into(object : BitmapImageViewTarget(profileImage) {
                        // Route the result through applyProfileBitmap so it is drawn as a circle
                        // instead of being set as is.
                        override fun setResource(resource: Bitmap?) {
                            applyProfileBitmap(resource)
                        }
                    })
                return
            }
        }

        val uid = AppSession.uid() ?: return
        // جلب الصورة من قاعدة البيانات
        db.child("users").child(uid).child("image")
            .get()
            .addOnSuccessListener { snap ->
                if (!isAdded || activity == null) return@addOnSuccessListener
                // This may be an absolute URL or the base64 data URI written by the upload
                // fallback.
                val url = snap.value?.toString()
                if (!url.isNullOrEmpty()) {
                    Glide.with(this)
                        .asBitmap()
                        .load(url)
                        .into(object : BitmapImageViewTarget(profileImage) {
                            override fun setResource(resource: Bitmap?) {
                                applyProfileBitmap(resource)
                            }
                        })
                } else {
                    // "photoUrl" is read only when "image" is empty or missing.
                    db.child("users").child(uid).child("photoUrl")
                        .get()
                        .addOnSuccessListener { photoSnap ->
                            val oldUrl = photoSnap.value?.toString()
                            if (!oldUrl.isNullOrEmpty()) {
                                Glide.with(this)
                                    .asBitmap()
                                    .load(oldUrl)
                                    .into(object : BitmapImageViewTarget(profileImage) {
                                        override fun setResource(resource: Bitmap?) {
                                            applyProfileBitmap(resource)
                                        }
                                    })
                            }
                        }
                }
            }
    }

    /**
     * A null resource is ignored. If circle rendering throws, the square bitmap is shown instead.
     */
    fun applyProfileBitmap(bitmap: Bitmap?) {
        bitmap ?: return
        try {
            profileImage.setImageBitmap(AvatarRenderer.circle(bitmap))
        } catch (e: Exception) {
            profileImage.setImageBitmap(bitmap)
        }
    }

}
