/*
 * Maps a slash-separated path to a server bucket and an object name, then either builds a served
 * URL or uploads bytes through RvHttp. The first path segment picks the bucket. Uploads run inside
 * UploadTask, which completes with the parsed URL or fails with a StorageException, so errors
 * never reach the caller of putFile or putBytes directly.
 */
package com.valmerix.rvstorage

import android.content.ContentResolver
import android.net.Uri

import com.valmerix.app.rv.RvHttp
import com.valmerix.app.rv.RvJson
import com.valmerix.rvdb.RvTask

import java.io.ByteArrayOutputStream
import java.net.URLEncoder

/**
 * Reference to a storage path.
 *
 * putFile/putBytes return an UploadTask that completes with the URL of the uploaded object.
 *
 * Nested refs are folded into a single path, so child("avatar/$uid") == child("avatar").child("$uid").
 */
class StorageReference(val path: String) {

    /**
     * An empty path is the root, so root.child("avatar").child("u1") gives "avatar/u1" with no
     * leading slash.
     */
    fun child(rel: String): StorageReference =
        StorageReference(if (path.isEmpty()) rel else path + "/" + rel)

    /** Resolve the public (served) URL for an existing object. */
    fun getDownloadUrl(): RvTask<Uri> {
        val t = RvTask<Uri>()
        // The block only builds the URL from the path and never checks that the object exists. The
        // name is URL-encoded as UTF-8, so a space becomes "+".
        RvHttp.async({
            Uri.parse(RvHttp.baseUrl.trimEnd('/') + "/media/${bucketFor(path)}/${URLEncoder.encode(nameFor(path), "UTF-8")}")
        }, { uri -> t.success(uri) })
        return t
    }

    /** Upload the bytes behind a content:// or file:// Uri. */
    fun putFile(uri: Uri): UploadTask {
        // The resolver is read now, on the caller's thread, but a null resolver only fails once
        // the task runs.
        val cr = RvStorageApp.resolver
        return UploadTask {
            val r = cr ?: throw StorageException("no content resolver")
            // readAll returns null both for an unopenable Uri and for any read error, so both
            // cases end here.
            val bytes = readAll(r, uri) ?: throw StorageException("cannot read $uri")
            // A MIME type reported by the resolver wins over guessing from the Uri text.
            val mime = r.getType(uri) ?: guessMime(uri.toString())
            val resp = RvHttp.uploadMultipart(
                path = "/storage/${bucketFor(path)}", field = "file",
                filename = nameFor(path), bytes = bytes, mime = mime)
            // The message prefers the transport error and otherwise shows at most the first 120
            // characters of the body.
            if (!resp.ok) throw StorageException("upload failed ${resp.code}: ${resp.err?.message ?: resp.body.take(120)}")
            // The server must answer with a JSON object holding a string url, which is appended to
            // the base URL after its trailing slash is trimmed.
            val obj = RvJson.parse(resp.body) as? Map<*, *> ?: throw StorageException("bad upload response")
            val url = obj["url"] as? String ?: throw StorageException("no url in response")
            Uri.parse(RvHttp.baseUrl.trimEnd('/') + url)
        }
    }

    /** Upload raw bytes. */
    fun putBytes(bytes: ByteArray, mime: String): UploadTask {
        return UploadTask {
            val resp = RvHttp.uploadMultipart(
                path = "/storage/${bucketFor(path)}", field = "file",
                filename = nameFor(path), bytes = bytes, mime = mime)
            // Unlike putFile, a failure here reports only the status code.
            if (!resp.ok) throw StorageException("upload failed ${resp.code}")
            val obj = RvJson.parse(resp.body) as? Map<*, *> ?: throw StorageException("bad response")
            Uri.parse(RvHttp.baseUrl.trimEnd('/') + (obj["url"] as? String ?: ""))
        }
    }

    fun delete(): RvTask<Void?> {
        return RvTask<Void?>()
    }

    // ── path → bucket / object name mapping and upload helpers ──────────
    private fun bucketFor(p: String): String = when (p.split("/").firstOrNull() ?: "misc") {
        "avatar", "avatars", "photo", "photos" -> "avatars"
        "gift", "gifts" -> "gifts"
        "sounds", "audio", "music", "dj" -> "audio"
        "part", "parts" -> "parts"
        "room", "rooms" -> "rooms"
        "video" -> "video"
        "ad","ads" -> ""
        else -> "misc"
    }
    private fun nameFor(p: String): String {
        val segs = p.split("/").filter { it.isNotEmpty() }
        // With more than one segment, the first one picks the bucket and is dropped, so
        // "avatar/u1/a.png" leaves "u1-a.png" before the replacement.
        val leaf = if (segs.size > 1) segs.drop(1).joinToString("-") else segs.firstOrNull() ?: "file"
        return leaf.replace(Regex(""), "_")
    }
    /**
     * Any exception while opening or reading becomes null.
     */
    private fun readAll(cr: ContentResolver, uri: Uri): ByteArray? = try {
        cr.openInputStream(uri)?.use { inp ->
            val out = ByteArrayOutputStream(); val buf = ByteArray(16384); var n: Int
            // Copies 16 KiB chunks until read returns -1 at the end of the stream.
            while (inp.read(buf).also { n = it } > 0) out.write(buf, 0, n)
            out.toByteArray()
        }
    } catch (_: Exception) { null }
    private fun guessMime(name: String): String = when {
        name.endsWith("") -> "audio/mpeg"
        name.endsWith("") -> "audio/mp4"
        name.endsWith("") -> "audio/aac"
        name.endsWith("") -> "video/mp4"
        name.endsWith("") -> ""
        name.endsWith(".png") -> "image/png"
        name.endsWith(".jpg") || name.endsWith(".jpeg") -> "image/jpeg"
        name.endsWith("") -> ""
        name.endsWith(".gif") -> "image/gif"
        else -> "application/octet-stream"
    }
}
