/*
 * Lets the user pick audio files, plays them in order, shuffled or on repeat, and mirrors what
 * plays to a shared room record. Picked document URIs flow through onActivityResult and addSong
 * into the playlist, which the list view shows. play loads one URI into a fresh MediaPlayer,
 * starts a 500 ms main-thread poll that moves the seek bar, and hands off to uploadAndSync. When
 * the launching intent carried a room id, each track is uploaded once and a play record is written
 * under rooms/<roomId>/dj; pause, seek and stop each update a single field of that record.
 */
package com.valmerix.app

import android.content.Intent
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.OpenableColumns
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.valmerix.rvdb.RvDatabase
import com.valmerix.rvdb.ServerValue
import com.valmerix.rvstorage.RvStorage
import kotlin.random.Random

class DJPlayerActivity : AppCompatActivity() {

    /**
     * playlist and names stay in step, so the string at an index in names is the display name of
     * the URI at the same index, and the list adapter reads names directly.
     */
    private val playlist = ArrayList<Uri>()
    private val names = ArrayList<String>()
    /**
     * Null until the first play; each play releases the old player and builds a new one.
     */
    private var mediaPlayer: MediaPlayer? = null

    private lateinit var seekBar: SeekBar
    private lateinit var volumeBar: SeekBar
    private lateinit var txtCurrent: TextView
    private lateinit var txtTotal: TextView
    private lateinit var txtSongTitle: TextView
    private lateinit var btnPlayPause: Button
    private lateinit var btnShuffle: Button
    private lateinit var btnRepeat: Button

    private var isShuffle = false
    private var isRepeat = false
    /**
     * Index into playlist of the track last played or tapped; the completion listener reads it
     * when repeating.
     */
    private var currentIndex = 0

    private lateinit var audioManager: AudioManager
    private val handler = Handler(Looper.getMainLooper())

    // ── ROOM SYNC ──
    private val uploadedUrls = HashMap<Int, String>()
    private var isSynced = true
    /**
     * Empty when the launching intent had no roomId; every sync method then returns early and
     * playback stays local.
     */
    private var roomId = ""
    private var displayId = ""

    /**
     * Request code that ties onActivityResult back to the picker started by the add button.
     */
    private val PICK_AUDIO = 1001

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dj_player)

        roomId = intent.getStringExtra("roomId") ?: ""
        displayId = intent.getStringExtra("displayId") ?: ""

        audioManager = getSystemService(AUDIO_SERVICE) as AudioManager

        seekBar = findViewById(R.id.seekBar)
        volumeBar = findViewById(R.id.volumeBar)
        txtCurrent = findViewById(R.id.txtCurrentTime)
        txtTotal = findViewById(R.id.txtTotalTime)
        txtSongTitle = findViewById(R.id.txtTitle)
        btnPlayPause = findViewById(R.id.btnPlayPause)
        btnShuffle = findViewById(R.id.btnShuffle)
        btnRepeat = findViewById(R.id.btnRepeat)

        val btnNext = findViewById<Button>(R.id.btnNext)
        val btnPrev = findViewById<Button>(R.id.btnPrev)
        val btnAdd = findViewById<Button>(R.id.btnAdd)
        val btnBack10 = findViewById<Button>(R.id.btnRewind)
        val btnForward10 = findViewById<Button>(R.id.btnForward)

        val listPlaylist = findViewById<ListView>(R.id.listPlaylist)
        // The adapter wraps names itself, so addSong only has to append and call
        // notifyDataSetChanged.
        listPlaylist.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, names)

        btnAdd.setOnClickListener {
            val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
            intent.type = "audio/*"
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
            startActivityForResult(intent, PICK_AUDIO)
        }

        btnPlayPause.setOnClickListener {
            // Pressing while playing pauses and tells the room; otherwise it restarts the track at
            // currentIndex from the beginning, since play builds a new player instead of resuming.
            if (mediaPlayer?.isPlaying == true) {
                mediaPlayer?.pause()
                btnPlayPause.text = "▶"
                syncState("paused")
            } else if (playlist.isNotEmpty()) {
                play(currentIndex)
            }
        }

        btnNext.setOnClickListener { next() }
        btnPrev.setOnClickListener { prev() }

        btnShuffle.setOnClickListener {
            isShuffle = !isShuffle
            btnShuffle.setTextColor(if (isShuffle) 0xFFFFD700.toInt() else 0xFFFFFFFF.toInt())
        }

        btnRepeat.setOnClickListener {
            isRepeat = !isRepeat
            btnRepeat.setTextColor(if (isRepeat) 0xFFFFD700.toInt() else 0xFFFFFFFF.toInt())
        }

        btnBack10.setOnClickListener {
            mediaPlayer?.let {
                // Steps back ten seconds, clamped at zero, e.g. 7000 ms seeks to 0 rather than
                // -3000.
                val newPos = it.currentPosition - 10000
                it.seekTo(if (newPos < 0) 0 else newPos)
                seekBar.progress = it.currentPosition
            }
        }

        btnForward10.setOnClickListener {
            mediaPlayer?.let {
                val newPos = it.currentPosition + 10000
                // Clamped at the track's end, e.g. 175000 ms in a 180000 ms track seeks to 180000,
                // not 185000.
                it.seekTo(if (newPos > it.duration) it.duration else newPos)
                seekBar.progress = it.currentPosition
            }
        }

        listPlaylist.setOnItemClickListener { _, _, position, _ ->
            currentIndex = position
            play(position)
        }

        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(s: SeekBar, p: Int, fromUser: Boolean) {
                // Only user drags seek the player; the poll's own progress updates also reach this
                // listener and must not seek.
                if (fromUser) {
                    mediaPlayer?.seekTo(p)
                    if (isSynced) syncPosition(p)
                }
            }
            override fun onStartTrackingTouch(s: SeekBar) {}
            override fun onStopTrackingTouch(s: SeekBar) {}
        })

        val maxVol = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        volumeBar.max = maxVol
        volumeBar.progress = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)

        volumeBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(s: SeekBar, p: Int, fromUser: Boolean) {
                // The bar's range equals the stream's step count, so progress is passed as the
                // volume index; flags of 0 show no system volume UI.
                if (fromUser) audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, p, 0)
            }
            override fun onStartTrackingTouch(s: SeekBar) {}
            override fun onStopTrackingTouch(s: SeekBar) {}
        })
    }

    @Deprecated("Deprecated but works")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == PICK_AUDIO && resultCode == RESULT_OK) {
            val clipData = data?.clipData
            val uri = data?.data

            // A multiple pick fills clipData; a single pick may fill only data.
            if (clipData != null) {
                for (i in 0 until clipData.itemCount) {
                    addSong(clipData.getItemAt(i).uri)
                }
            } else if (uri != null) {
                addSong(uri)
            }
        }
    }

    private fun addSong(uri: Uri) {
        try {
            // Keeps read access to the document where the provider allows it; a URI whose
            // permission can't be persisted is still added.
            contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        } catch (_: Exception) {}

        playlist.add(uri)
        names.add(getFileName(uri))
        (findViewById<ListView>(R.id.listPlaylist).adapter as? ArrayAdapter<*>)?.notifyDataSetChanged()
    }

    private fun play(index: Int) {
        // Does nothing when the playlist is empty or index is past its end.
        if (playlist.isEmpty() || index >= playlist.size) return

        // prepare is synchronous, so the UI thread waits here until the file is ready to play.
        mediaPlayer?.release()
        mediaPlayer = MediaPlayer()
        mediaPlayer?.setDataSource(this, playlist[index])
        mediaPlayer?.prepare()
        mediaPlayer?.start()

        txtSongTitle.text = getFileName(playlist[index])
        btnPlayPause.text = "⏸"

        // Duration is known only after prepare; the seek bar then works in milliseconds.
        seekBar.max = mediaPlayer!!.duration
        txtTotal.text = format(mediaPlayer!!.duration)

        // At the end of a track, repeat replays currentIndex; otherwise next picks the following
        // or a random track.
        mediaPlayer?.setOnCompletionListener {
            if (isRepeat) play(currentIndex) else next()
        }

        updateSeek()
        uploadAndSync(index)
    }

    private fun uploadAndSync(index: Int) {
        if (roomId.isEmpty()) return

        // A cached URL skips the upload; title and duration are read again for the record.
        if (uploadedUrls.containsKey(index)) {
            val url = uploadedUrls[index]!!
            val title = getFileName(playlist[index])
            syncPlay(url, title, mediaPlayer?.duration ?: 0)
            return
        }

        val uri = playlist[index]
        // The millisecond prefix keeps two uploads of same-named files in one room from sharing a
        // path, e.g. dj/<roomId>/<millis>_song.mp3.
        val path = "dj/$roomId/${System.currentTimeMillis()}_${getFileName(uri)}"
        RvStorage.getInstance().reference.child(path).putFile(uri)
            .addOnSuccessListener { downloadUrl: Uri ->
                val url = downloadUrl.toString()
                uploadedUrls[index] = url
                // Duration and position are read from the player when the upload finishes, so the
                // room is synced only while this track is still the one loaded.
                if (index == currentIndex) syncPlay(url, getFileName(uri), mediaPlayer?.duration ?: 0)
            }
            .addOnFailureListener { _: Exception -> }
    }

    private fun syncPlay(audioUrl: String, title: String, duration: Int) {
        if (roomId.isEmpty()) return
        // setValue replaces the whole dj node, so status goes back to playing and position is read
        // from the player at write time.
        val dj = RvDatabase.getInstance().reference.child("rooms").child(roomId).child("dj")
        dj.setValue(mapOf(
            "audioUrl" to audioUrl,
            "title" to title,
            "duration" to duration,
            "status" to "playing",
            "position" to (mediaPlayer?.currentPosition ?: 0),
            "djId" to displayId,
            "timestamp" to ServerValue.TIMESTAMP
        ))
    }

    private fun syncState(status: String) {
        if (roomId.isEmpty()) return
        // Writes only status, leaving audioUrl, title and the other fields of the record in place.
        RvDatabase.getInstance().reference.child("rooms").child(roomId).child("dj").child("status").setValue(status)
    }

    private fun syncPosition(position: Int) {
        if (roomId.isEmpty()) return
        RvDatabase.getInstance().reference.child("rooms").child(roomId).child("dj").child("position").setValue(position)
    }

    private fun next() {
        // Nothing to advance to; avoids division by zero / empty random range
        if (playlist.isEmpty()) return
        currentIndex = if (isShuffle) {
            // Any index below size can come up, including the current track.
            Random.nextInt(playlist.size)
        } else {
            (currentIndex + 1) % playlist.size
        }
        play(currentIndex)
    }

    private fun prev() {
        // Wraps from the first track to the last, e.g. index 0 of 5 goes to 4. An empty playlist
        // has nothing to go back to, as in next.
        if (playlist.isEmpty()) return
        currentIndex = if (currentIndex - 1 < 0) playlist.size - 1 else currentIndex - 1
        play(currentIndex)
    }

    private fun updateSeek() {
        // The runnable re-posts itself every 500 ms while mediaPlayer is non-null, even when
        // paused, and refreshes the bar and clock only while playing.
        handler.post(object : Runnable {
            override fun run() {
                mediaPlayer?.let {
                    if (it.isPlaying) {
                        seekBar.progress = it.currentPosition
                        txtCurrent.text = format(it.currentPosition)
                    }
                    handler.postDelayed(this, 500)
                }
            }
        })
    }

    private fun format(ms: Int): String {
        // Integer division drops the fraction, e.g. 125900 ms is 125 s, shown as 02:05; minutes
        // aren't capped, so 3700000 ms shows 61:40.
        val s = ms / 1000
        val m = s / 60
        val sec = s % 60
        return String.format("%02d:%02d", m, sec)
    }

    private fun getFileName(uri: Uri): String {
        var result: String? = null
        if (uri.scheme == "content") {
            // For content URIs the provider's display name is used when the query returns a row
            // that has that column.
            contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val idx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    if (idx != -1) result = cursor.getString(idx)
                }
            }
        }
        // Other schemes, or a lookup that found nothing, fall back to the last path segment, then
        // to "Unknown Song" when the URI has no path.
        if (result == null) result = uri.path?.substringAfterLast("/") ?: "Unknown Song"
        return result
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stop the seek updater before releasing the player it polls
        handler.removeCallbacksAndMessages(null)
        mediaPlayer?.release()
        // Marks the room's record stopped so it doesn't keep saying playing once this screen is
        // gone.
        if (roomId.isNotEmpty()) syncState("stopped")
    }
}
