/*
 * Rebuilds one media file from a snapshot that stores its base64 text split into numbered child
 * parts, then reports the cache file, or null on any problem.
 */
package com.valmerix.app

import android.app.Activity
import android.util.Base64
import com.valmerix.rvdb.DataSnapshot
import java.io.File

// Joins the base64 parts "<type>_0".."<type>_<count-1>" into a cache file
internal class AssemblePartsListener(private val count: Int, private val type: String, private val done: (File?) -> Unit, private val activity: Activity, private val mime: String) : (DataSnapshot) -> Unit {
    override fun invoke(snap: DataSnapshot) {
        try {
            val sb = StringBuilder()
            // For count 2 and type "video", this reads video_0 then video_1 in order; a count of
            // zero gives empty text.
            for (idx in 0 until count) {
                val part = snap.child("${type}_$idx").value?.toString() ?: ""
                // One missing or empty part aborts the whole file with done(null), and nothing is
                // written.
                if (part.isEmpty()) { done(null); return }
                sb.append(part)
            }
            // The extension comes from mime via extFor, with a default by type: image gives jpg,
            // video gives mp4, and anything else gives m4a.
            val defaultExt = when (type) { "image" -> "jpg"; "video" -> "mp4"; else -> "m4a" }
            val file = File(activity.cacheDir, "entry_${System.currentTimeMillis()}.${GiftEffectManager.extFor(mime, defaultExt)}")
            val bytes = Base64.decode(sb.toString(), Base64.DEFAULT)
            file.outputStream().use { it.write(bytes) }
            // Any decode or write error lands in the catch and reports null.
            done(file)
        } catch (_: Exception) { done(null) }
    }
}
