/*
 * Shows one piece of media, an image, a video or an audio clip, passed in through intent extras,
 * in a landscape screen. onCreate reads the extras, picks one media kind, and takes one of two
 * paths. The chunked path fetches base64 pieces from the database, writes them to a cache file,
 * and hands the file to loadFromFile. The legacy path sends a URL or data URI to loadImage,
 * loadVideo or loadAudio. The audio paths share mediaPlayer and isPlaying with the play button,
 * and onDestroy releases that player.
 */
package com.valmerix.app

import android.app.ProgressDialog
import android.content.pm.ActivityInfo
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import android.view.View
import android.widget.ImageView
import android.widget.MediaController
import android.widget.TextView
import android.widget.VideoView
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.valmerix.rvdb.RvDatabase
import java.io.File
import java.io.FileOutputStream

class MediaViewerActivity : AppCompatActivity() {

    private lateinit var imgMedia: ImageView
    private lateinit var videoView: VideoView
    private lateinit var tvTitle: TextView
    private lateinit var btnAudio: TextView
    /**
     * Holds at most one player; each audio load assigns a new one here, and onDestroy releases it.
     */
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Tracks the play button's toggle; the completion listener resets it so the next tap starts
     * playback instead of pausing.
     */
    private var isPlaying = false
    /**
     * Shown while chunks are fetched or a legacy video prepares; it cannot be cancelled, so every
     * success and failure branch must dismiss it.
     */
    private lateinit var progress: ProgressDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_media_viewer)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE

        imgMedia = findViewById(R.id.imgMedia)
        videoView = findViewById(R.id.videoPlayer)
        tvTitle = findViewById(R.id.tvMediaTitle)
        btnAudio = findViewById(R.id.btnAudio)

        progress = ProgressDialog(this).apply {
            setMessage("جاري التحميل...")
            setCancelable(false)
        }

        val adId = intent.getStringExtra("adId") ?: ""
        val title = intent.getStringExtra("title") ?: "دخولية"
        val image = intent.getStringExtra("image") ?: ""
        val video = intent.getStringExtra("video") ?: ""
        val audio = intent.getStringExtra("audio") ?: ""
        // A count above zero means the media is stored as that many numbered chunks, not as a URL
        // in the string extras.
        val imageCount = intent.getIntExtra("imageCount", 0)
        val videoCount = intent.getIntExtra("videoCount", 0)
        val audioCount = intent.getIntExtra("audioCount", 0)
        val imageMime = intent.getStringExtra("imageMime")
        val videoMime = intent.getStringExtra("videoMime")
        val audioMime = intent.getStringExtra("audioMime")

        // The fallback is applied twice, because a present but blank title extra skips the elvis
        // default above.
        tvTitle.text = title.ifBlank { "دخولية" }

        // Chunked media (counts > 0) takes priority over a single legacy URL/data URI
        val activePart: String
        val total: Int
        // Counts are checked before strings, so with imageCount 0, videoCount 3 and a non-blank
        // image URL, the result is video with total 3.
        when {
            imageCount > 0 -> { activePart = "image"; total = imageCount }
            videoCount > 0 -> { activePart = "video"; total = videoCount }
            audioCount > 0 -> { activePart = "audio"; total = audioCount }
            image.isNotBlank() -> { activePart = "image"; total = 0 }
            video.isNotBlank() -> { activePart = "video"; total = 0 }
            audio.isNotBlank() -> { activePart = "audio"; total = 0 }
            else -> { activePart = "none"; total = 0 }
        }

        // On the chunked path this value is computed but not used; only the else branch below
        // reads it.
        val legacyUrl = when (activePart) {
            "image" -> image; "video" -> video; "audio" -> audio; else -> ""
        }

        // With no media the title gets a note appended, and none of the views below are touched.
        if (activePart == "none") {
            tvTitle.append("\n(لا وسائط)")
            return
        }

        if (total > 0) {
            progress.show()
            // The callback gets null for any missing chunk, decode error or fetch failure, so both
            // outcomes must be handled here.
            assembleParts(adId, activePart, total) { file ->
                progress.dismiss()
                if (file != null) {
                    // UI work is posted to the main thread, since the callback runs inside the
                    // database listener.
                    runOnUiThread { loadFromFile(activePart, file.absolutePath) }
                } else {
                    runOnUiThread { tvTitle.append("\n(تعذر تحميل الوسائط)") }
                }
            }
        } else {
            when (activePart) {
                "image" -> loadImage(legacyUrl)
                "video" -> loadVideo(legacyUrl)
                "audio" -> loadAudio(legacyUrl)
            }
        }
    }

    // Joins the base64 chunks "<type>_0".."<type>_<total-1>" under parts/<adId> into a cache file
    private fun assembleParts(adId: String, type: String, total: Int, done: (File?) -> Unit) {
        // Fetches every child of parts/<adId> in a single read, then picks the needed keys out of
        // the snapshot.
        RvDatabase.getInstance().getReference("parts").child(adId)
            .get()
            .addOnSuccessListener { snap ->
                try {
                    val sb = StringBuilder()
                    // Chunks are joined before decoding, so for total 3 the keys read are image_0,
                    // image_1 and image_2, and a chunk need not end on a base64 boundary.
                    for (i in 0 until total) {
                        val part = snap.child("${type}_$i").value?.toString() ?: ""
                        // A missing or empty chunk ends the whole assembly with null; a partial
                        // file is never written.
                        if (part.isEmpty()) { done(null); return@addOnSuccessListener }
                        sb.append(part)
                    }
                    val ext = when (type) {
                        "image" -> "jpg"
                        "video" -> "mp4"
                        else -> "m4a"
                    }
                    // A millisecond timestamp keeps the names distinct, so each load writes a new
                    // cache file rather than overwriting an older one.
                    val file = File(cacheDir, "ad_media_${System.currentTimeMillis()}.$ext")
                    // A malformed payload throws here and ends in the catch below with null.
                    val bytes = Base64.decode(sb.toString(), Base64.DEFAULT)
                    FileOutputStream(file).use { it.write(bytes) }
                    done(file)
                } catch (e: Exception) { done(null) }
            }
            .addOnFailureListener { done(null) }
    }

    /**
     * Takes a local file path from assembleParts and sets view visibility for the given kind, much
     * as the legacy loaders do.
     */
    private fun loadFromFile(type: String, path: String) {
        when (type) {
            "image" -> {
                imgMedia.visibility = View.VISIBLE
                btnAudio.visibility = View.GONE
                Glide.with(this).load(File(path)).into(imgMedia)
            }
            "video" -> {
                imgMedia.visibility = View.GONE
                btnAudio.visibility = View.GONE
                videoView.visibility = View.VISIBLE
                val controller = MediaController(this)
                controller.setAnchorView(videoView)
                videoView.setMediaController(controller)
                videoView.setVideoPath(path)
                // Playback starts by itself once the file is prepared; the MediaController gives
                // the user pause and seek.
                videoView.setOnPreparedListener { videoView.start() }
                // Returning true marks the error as handled, so VideoView shows no error dialog of
                // its own.
                videoView.setOnErrorListener { _, _, _ ->
                    tvTitle.append("\n(تعذر تشغيل الفيديو)")
                    true
                }
            }
            "audio" -> {
                imgMedia.visibility = View.GONE
                videoView.visibility = View.GONE
                btnAudio.visibility = View.VISIBLE
                try {
                    // prepare() runs synchronously here, which is acceptable because the source is
                    // a local cache file.
                    mediaPlayer = MediaPlayer().apply {
                        setDataSource(path)
                        prepare()
                    }
                    btnAudio.text = "🔊 تشغيل الصوت"
                    // The button flips between start and pause based on isPlaying and swaps its
                    // label to match.
                    btnAudio.setOnClickListener {
                        if (isPlaying) {
                            mediaPlayer?.pause()
                            btnAudio.text = "🔊 تشغيل الصوت"
                        } else {
                            mediaPlayer?.start()
                            btnAudio.text = "⏸️ إيقاف مؤقت"
                        }
                        isPlaying = !isPlaying
                    }
                    // Resets the toggle when the clip ends, so the next tap replays it.
                    mediaPlayer?.setOnCompletionListener {
                        isPlaying = false
                        btnAudio.text = "🔊 تشغيل الصوت"
                    }
                } catch (e: Exception) {
                    tvTitle.append("\n(تعذر تشغيل الصوت)")
                }
            }
        }
    }

    private fun loadImage(src: String) {
        imgMedia.visibility = View.VISIBLE
        btnAudio.visibility = View.GONE
        Glide.with(this).load(src).into(imgMedia)
    }

    private fun loadVideo(src: String) {
        imgMedia.visibility = View.GONE
        btnAudio.visibility = View.GONE
        videoView.visibility = View.VISIBLE
        val controller = MediaController(this)
        controller.setAnchorView(videoView)
        videoView.setMediaController(controller)
        progress.show()
        // A data URI is written to a cache file first; anything else is parsed as a URI and
        // streamed by VideoView.
        if (src.startsWith("data:")) {
            // A payload that is not base64 is reported like a video that fails to play.
            val file = try { decodeDataToFile(src, "mp4") } catch (e: IllegalArgumentException) {
                progress.dismiss(); tvTitle.append("\n(تعذر تشغيل الفيديو)"); return
            }
            videoView.setVideoPath(file.absolutePath)
        } else {
            videoView.setVideoURI(Uri.parse(src))
        }
        // The dialog shown above stays up until the video prepares or fails, so both listeners
        // dismiss it.
        videoView.setOnPreparedListener { progress.dismiss(); videoView.start() }
        videoView.setOnErrorListener { _, _, _ ->
            progress.dismiss()
            tvTitle.append("\n(تعذر تشغيل الفيديو)")
            true
        }
    }

    /**
     * Prepares the same toggle button as loadFromFile, but for either a data URI or a remote URL.
     */
    private fun loadAudio(src: String) {
        imgMedia.visibility = View.GONE
        videoView.visibility = View.GONE
        btnAudio.visibility = View.GONE
        btnAudio.visibility = View.VISIBLE
        try {
            // Data URIs decode to a local file and prepare synchronously; any decode error falls
            // into the catch below.
            if (src.startsWith("data:")) {
                val file = decodeDataToFile(src, "m4a")
                mediaPlayer = MediaPlayer().apply { setDataSource(file.absolutePath); prepare() }
            } else {
                // A URL is prepared in the background; the button works once the stream is ready.
                btnAudio.isEnabled = false
                mediaPlayer = MediaPlayer().apply {
                    setDataSource(src)
                    setOnPreparedListener { btnAudio.isEnabled = true }
                    setOnErrorListener { _, _, _ -> tvTitle.append("\n(تعذر تشغيل الصوت)"); true }
                    prepareAsync()
                }
            }
            // The click handler is set on both branches; on the URL branch the button stays
            // disabled until the prepared callback enables it.
            btnAudio.text = "🔊 تشغيل الصوت"
            btnAudio.setOnClickListener {
                if (isPlaying) {
                    mediaPlayer?.pause()
                    btnAudio.text = "🔊 تشغيل الصوت"
                } else {
                    mediaPlayer?.start()
                    btnAudio.text = "⏸️ إيقاف مؤقت"
                }
                isPlaying = !isPlaying
            }
            mediaPlayer?.setOnCompletionListener {
                isPlaying = false
                btnAudio.text = "🔊 تشغيل الصوت"
            }
        } catch (e: Exception) {
            tvTitle.append("\n(تعذر تشغيل الصوت)")
        }
    }

    // Writes the base64 payload of a data URI to a cache file, picking the extension from its header
    private fun decodeDataToFile(dataUri: String, fallbackExt: String): File {
        // Everything after the first comma is the payload; without a comma the whole string is
        // treated as base64 and the fallback extension is kept.
        val comma = dataUri.indexOf(",")
        val b64 = if (comma >= 0) dataUri.substring(comma + 1) else dataUri
        val bytes = Base64.decode(b64, Base64.DEFAULT)
        var ext = fallbackExt
        if (comma >= 0) {
            // Skips the five-character data: prefix, so data:video/webm;base64,… gives
            // video/webm;base64 as the mime text.
            val mime = dataUri.substring(5, comma)
            // Order matters: audio/mp4 matches mp4 before the m4a or aac check is reached, while
            // audio/aac maps to m4a.
            ext = when {
                mime.contains("mp4") -> "mp4"
                mime.contains("webm") -> "webm"
                mime.contains("mp3") -> "mp3"
                mime.contains("m4a") || mime.contains("aac") -> "m4a"
                mime.contains("wav") -> "wav"
                else -> fallbackExt
            }
        }
        val file = File(cacheDir, "ad_media_${System.currentTimeMillis()}.$ext")
        FileOutputStream(file).use { it.write(bytes) }
        return file
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the decoder and nulls the field, so the listeners' mediaPlayer?. calls no
        // longer reach the released player.
        mediaPlayer?.release()
        mediaPlayer = null
    }
}
