/*
 * Turns a database snapshot describing a user's entry effect into one visible or audible effect. A
 * missing snapshot shows the plain emoji burst. Otherwise the code builds a message, reads the
 * video, audio and image fields, and picks the first kind that has any data, in that order.
 * loadMedia turns the chosen kind into a path or URL before a handler plays it. The fallback runs
 * when no kind has data.
 */
package com.valmerix.app

import android.app.Activity
import com.valmerix.rvdb.DataSnapshot

internal class DynamicEntryEffectHandler(
    private val activity: Activity,
    private val name: String,
    private val adId: String
) : (DataSnapshot) -> Unit {
    override fun invoke(snap: DataSnapshot) {
        if (!snap.exists()) { GiftEffectManager.showEntryBurst(activity, "🎉", name); return }
        // A missing or blank title is replaced by the default label.
        val safeTitle = snap.child("title").value?.toString().orEmpty().ifBlank { "دخولية" }
        val msg = "🌟 $name دخل الغرفة — $safeTitle"
        val fallback = DynamicEntryFallback(activity, name)
        val imgR = media(snap, "image")
        val vidR = media(snap, "video")
        val audR = media(snap, "audio")
        // The video attempt also gets the audio info and the image source (URL if present, else
        // inline data); the fallback is passed to it only when it is invoked.
        val playVideo = DynamicEntryVideoAttempt(vidR, audR, activity, msg, imgR.url.ifBlank { imgR.data }, adId)
        // A kind counts as present if any of its count, URL or data is set, so a snapshot with
        // imageUrl and audioCount 3 plays audio.
        when {
            vidR.count > 0 || vidR.url.isNotBlank() || vidR.data.isNotBlank() ->
                playVideo(fallback)
            audR.count > 0 || audR.url.isNotBlank() || audR.data.isNotBlank() ->
                loadMedia(activity, adId, "audio", audR, DynamicEntryAudioHandler(activity, msg, fallback))
            imgR.count > 0 || imgR.url.isNotBlank() || imgR.data.isNotBlank() ->
                loadMedia(activity, adId, "image", imgR, DynamicEntryImageHandler(activity, msg, fallback))
            else -> fallback()
        }
    }

    // Reads the <kind>Count/Url/Data/Mime fields of one media kind; missing values
    // fall back to 0 or an empty string.
    private fun media(snapshot: DataSnapshot, key: String): MediaInfo =
        MediaInfo(
            count = (snapshot.child("${key}Count").value as? Number)?.toInt() ?: 0,
            url = snapshot.child("${key}Url").value?.toString().orEmpty(),
            data = snapshot.child("${key}Data").value?.toString().orEmpty(),
            mime = snapshot.child("${key}Mime").value?.toString().orEmpty()
        )

    // Resolves a media kind to a path or URL: assembled parts first, then the URL,
    // then inline data decoded to a file; null if none is present.
    private fun loadMedia(
        activity: Activity,
        adId: String,
        kind: String,
        m: MediaInfo,
        onLoaded: (path: String?) -> Unit
    ) {
        when {
            // A positive count wins even when a URL is also set; a null assembled file reaches
            // onLoaded as a null path.
            m.count > 0 -> GiftEffectManager.assembleParts(activity, adId, kind, m.count, m.mime) { file -> onLoaded(file?.absolutePath) }
            m.url.isNotBlank() -> onLoaded(m.url)
            m.data.isNotBlank() -> {
                // The decoded file's extension comes from the kind, so any kind other than video
                // or audio is saved as jpg.
                val ext = when (kind) { "video" -> "mp4"; "audio" -> "m4a"; else -> "jpg" }
                onLoaded(GiftEffectManager.decodeDataToFile(activity, m.data, ext)?.absolutePath)
            }
            else -> onLoaded(null)
        }
    }
}
