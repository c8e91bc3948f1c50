package com.valmerix.app

import android.app.Activity
import com.valmerix.rvdb.DataSnapshot
import java.io.File

/**
 * Handles the snapshot of an admin custom gift: resolves the display label and
 * the media sources, then tries video, image and audio in that order, ending
 * with [noMediaFallback] when none is available.
 */
class AdminCustomSnapshotHandler(
    private val noMediaFallback: () -> Unit,
    private val giftName: String,
    private val senderName: String,
    private val activity: Activity,
    private val overlay: () -> Unit,
    private val giftKeyId: String
) : (DataSnapshot) -> Unit {
    override fun invoke(snap: DataSnapshot) {
        // A missing snapshot goes straight to the fallback, before any label or media is read.
        if (!snap.exists()) { noMediaFallback(); return }
        // A blank stored name falls back to the gift name, then to a fixed default label.
        val label = snap.child("name").value?.toString()?.takeIf { it.isNotBlank() }
            ?: giftName.ifBlank { "هدية" }
        val text = if (senderName.isNotBlank()) "🎁 $senderName أرسل $label" else "🎁 $label"
        val imgM = snap.media("image"); val vidM = snap.media("video"); val audM = snap.media("audio")
        // The image URL, or else its inline data, becomes the video poster; both may be blank.
        val poster = imgM.url.ifBlank { imgM.data }
        val attemptVideo = AdminVideoAttemptCallback(vidM, audM, activity, text, overlay, poster, giftKeyId)
        // Video wins over image, and image over audio; a type counts as present when it has parts,
        // a URL or inline data.
        when {
            vidM.count > 0 || vidM.url.isNotBlank() || vidM.data.isNotBlank() ->
                attemptVideo(noMediaFallback)
            imgM.count > 0 || imgM.url.isNotBlank() || imgM.data.isNotBlank() ->
                loadMedia(activity, giftKeyId, "image", imgM, AdminAudioLoadCallback(audM, activity, text, noMediaFallback, overlay, giftKeyId))
            audM.count > 0 || audM.url.isNotBlank() || audM.data.isNotBlank() ->
                loadMedia(activity, giftKeyId, "audio", audM, AdminAudioOnlyCallback(activity, text, noMediaFallback, overlay))
            else -> noMediaFallback()
        }
    }

    internal companion object {
        /** Summarise one media-type's snapshot keys into a [MediaInfo]. */
        private fun DataSnapshot.media(type: String) = MediaInfo(
            (child("${type}Count").value as? Number)?.toInt() ?: 0,
            child("${type}Url").value?.toString().orEmpty(),
            child("${type}Data").value?.toString().orEmpty(),
            child("${type}Mime").value?.toString().orEmpty()
        )

        /** Resolve a [MediaInfo] block to a local file path or URL and invoke [function]. */
        fun loadMedia(activity: Activity, adId: String, type: String, m: MediaInfo, function: (String?) -> Unit) {
            when {
                // Parts take priority over URL and inline data, and only this path uses the MIME
                // type.
                m.count > 0 -> GiftEffectManager.assembleParts(activity, adId, type, m.count, m.mime, LoadedFileCallback(function))
                m.url.isNotBlank()  -> function(m.url)
                // Inline data is written to a file whose extension follows the type (mp4, m4a,
                // else jpg); a failed decode passes null.
                m.data.isNotBlank() -> function(
                    GiftEffectManager.decodeDataToFile(
                        activity, m.data,
                        when (type) { "video" -> "mp4"; "audio" -> "m4a"; else -> "jpg" }
                    )?.absolutePath
                )
                else -> function(null)
            }
        }

        /** Wrapper that unwraps the [File?] result of assembleParts and forwards its path. */
        class LoadedFileCallback(private val onLoaded: (String?) -> Unit) : (File?) -> Unit {
            override fun invoke(file: File?) = onLoaded(file?.absolutePath)
        }
    }
}
