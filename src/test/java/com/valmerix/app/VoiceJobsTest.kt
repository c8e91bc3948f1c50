/*
 * Drives the voice room under Robolectric against TestServer: the mic and speaker buttons,
 * signalling between two RtcEngine instances, a DJ song relayed to a second listener, the DJ
 * player's upload, and minimizing to the floating bubble. Each test first calls user(), which
 * signs up and writes rooms/{room} owned by that account, and @After signs out. Results are read
 * from three places: server values through TestServer.get, RvVoiceDiag log lines captured by
 * ShadowLog, and the "last" entry of the dbg_trace preferences. Work finishes on other threads and
 * loopers, so most checks poll with await and a timeout instead of asserting at once.
 */
package com.valmerix.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.media.AudioTrack
import android.media.MediaFormat
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.ListView
import android.widget.TextView
import com.valmerix.app.TestServer.await
import com.valmerix.app.rtc.DjLivePlayer
import com.valmerix.app.rtc.RtcEngine
import com.valmerix.app.rv.RvHttp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/** The room's voice, its DJ and the floating room. */
@RunWith(ServerTestRunner::class)
class VoiceJobsTest {
    /**
     * JUnit builds a new instance for every test method, so the nanoTime suffix gives each test
     * its own room path on the shared server.
     */
    private val id = "v" + System.nanoTime()
    private val room = "r$id"
    private val app = RuntimeEnvironment.getApplication()

    @After fun signOut() = TestServer.signOut()

    /**
     * A second call rewrites rooms/{room} with the newer account as owner, so in the two-user
     * tests the user created last owns the room. The returned value is the server-assigned
     * displayId, not the uid, and the tests compare seats, DJ ids and signalling senders against
     * it.
     */
    private fun user(): String {
        val u = TestServer.signUp()
        TestServer.put("rooms/$room", mapOf("roomId" to room, "title" to "Voice room", "owner" to u.uid, "level" to 1))
        return TestServer.get("users/${u.uid}/displayId").toString()
    }

    /**
     * The captured log keeps growing for the whole test, so lastMicState takes the newest micState
     * line; an earlier state therefore cannot satisfy a later wait.
     */
    private fun voiceLog() = ShadowLog.getLogsForTag("RvVoiceDiag")
    private fun lastMicState() = voiceLog().lastOrNull { it.msg.startsWith("micState") }?.msg
    private fun trace() = app.getSharedPreferences("dbg_trace", 0).getString("last", "")!!

    @Test fun seatMicAndSpeakerReachTheVoiceEngine() {
        // The permission is granted to the shadow application before the room is created.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val me = user()
        val ctl = VoiceCpRooms.enter(room)
        val act = ctl.get()
        // LiveKit's native library is missing here: LiveKit.create fails after /livekit/token handed out token
        // and URL (else "lk token http"), and the room falls back to the mesh engine.
        await(10_000) { voiceLog().any { it.msg == "fallback mesh reason=livekit-start" } }
        // single also asserts that the start failure was logged exactly once. LinkageError covers
        // the error thrown when a native library cannot be loaded.
        assertTrue(voiceLog().single { it.msg == "lk start fail" }.throwable is LinkageError)
        // No "lk token" line means the token request itself succeeded, so the fallback came from
        // the start failure alone.
        assertTrue(voiceLog().none { it.msg.startsWith("lk token") })

        // Three clicks walk the mic through take-seat, mute and unmute. Each wait needs both the
        // server's seat_0 fields and the newest engine micState to agree, so a server write
        // without the matching engine change keeps the wait polling until it times out.
        act.findViewById<View>(R.id.btnMic).performClick()
        await(10_000) { TestServer.get("rooms/$room/mics/seat_0/userId") == me && lastMicState() == "micState active=true speaking=true" }
        act.findViewById<View>(R.id.btnMic).performClick()
        await(10_000) { TestServer.get("rooms/$room/mics/seat_0/muted") == true && lastMicState() == "micState active=true speaking=false" }
        act.findViewById<View>(R.id.btnMic).performClick()
        await(10_000) { TestServer.get("rooms/$room/mics/seat_0/muted") == false && lastMicState() == "micState active=true speaking=true" }

        // The speaker toggle is only visible in the trace string, checked as a substring because
        // that string may carry more than the last flag.
        act.findViewById<View>(R.id.btnSpeaker).performClick()
        await(10_000) { "rtc:speakerMute=true" in trace() }
        act.findViewById<View>(R.id.btnSpeaker).performClick()
        await(10_000) { "rtc:speakerMute=false" in trace() }
        VoiceCpRooms.close(ctl)
    }

    /**
     * This test builds the engines directly on the main looper, without an activity. B joins first
     * and the test waits for its onJoined with peers=0, which holds only while B is alone; A then
     * joins and each engine's desired set must hold exactly the other's displayId.
     */
    @Test fun signallingIsRelayedBetweenTwoUsersOfTheRoom() {
        val main = Handler(Looper.getMainLooper())
        val b = user()
        val engB = RtcEngine(main, app, b)
        engB.signaling.setRoom(room); engB.signaling.start()
        await(10_000) { voiceLog().any { it.msg == "onJoined peers=0 creds=false rejoin=false" } }
        val a = user()
        val engA = RtcEngine(main, app, a)
        engA.signaling.setRoom(room); engA.signaling.start()
        await(10_000) { engA.desired == setOf(b) && engB.desired == setOf(a) }
        // The offer and answer are logged on the receiving side with the sender's displayId, which
        // proves the server relayed them between the two users.
        engA.signaling.sendOffer(b, "offer", "v=0 a")
        await(10_000) { voiceLog().any { it.msg == "onOffer from=$a" } }
        engB.signaling.sendAnswer(a, "answer", "v=0 b")
        await(10_000) { voiceLog().any { it.msg == "onAnswer from=$b" } }
        // A's desired set emptying after B stops shows that a departure reaches the remaining
        // peer.
        engB.signaling.stop()
        await(10_000) { engA.desired.isEmpty() }
        engA.signaling.stop()
    }

    @Test fun djPlaysASongToTheRoomAndTheLiveStreamReachesASecondUser() {
        // B signs up first and its token is saved; A signs up last, so A stays signed in as owner
        // and DJ, and B's token is swapped in only for the second listener.
        val b = user()
        val bToken = RvHttp.authToken
        val a = user()
        val aToken = RvHttp.authToken
        // No audio decoder here: the extractor and codec of the host hand the sender 4 s of 24 kHz mono PCM.
        val uri = Uri.parse("file:///sdcard/Music/song.mp3")
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), ShadowMediaPlayer.MediaInfo(600_000, 0))
        // The extractor's 192_000 bytes are 24_000 samples/s × 2 bytes × 4 s of mono PCM. The
        // codec copies each input buffer to its output, and 3840 bytes is 80 ms of that audio.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(app, uri, null), MediaFormat.createAudioFormat("audio/raw", 24_000, 1),
            ByteArray(192_000) { (it % 97).toByte() })
        ShadowMediaCodec.addDecoder("audio/raw", ShadowMediaCodec.CodecConfig(3840, 3840) { i, o -> o.put(i) })
        val heard = ConcurrentHashMap<AudioTrack, Int>()
        // merge adds each write's size to a running byte total per AudioTrack, so every track that
        // plays shows up as its own key.
        val ear = ShadowAudioTrack.OnAudioDataWrittenListener { t, d, _ -> heard.merge(t, d.size, Int::plus) }
        ShadowAudioTrack.addAudioDataListener(ear)
        val ctl = VoiceCpRooms.enter(room)
        val act = ctl.get()
        try {
            act.findViewById<View>(R.id.djButton).performClick()
            assertEquals(View.VISIBLE, act.findViewById<View>(R.id.musicPanel).visibility)
            act.findViewById<View>(R.id.btnAddSong).performClick()
            // The picker result is delivered straight to the request the add button started.
            shadowOf(act).receiveResult(shadowOf(act).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
            val list = act.findViewById<ListView>(R.id.djPlaylistList)
            assertEquals("song.mp3", list.adapter.getItem(0))
            list.performItemClick(null, 0, 0)
            assertEquals("🎵 song.mp3", act.findViewById<TextView>(R.id.txtSongTitle).text.toString())
            await { TestServer.get("rooms/$room/dj") == mapOf("djId" to a, "title" to "song.mp3", "status" to "playing") }
            // The DJ's own room player hears the relay too (muted); the second user's is a new track.
            await(10_000) { heard.isNotEmpty() }
            // The tracks heard so far belong to the DJ's own player and are snapshotted, so the
            // second user's audio must arrive on a track outside this set.
            val djs = heard.keys.toSet()
            // RvHttp.authToken is swapped to B while the second player starts, so its requests go
            // out as B; the token is restored to A afterwards.
            RvHttp.authToken = bToken
            val second = DjLivePlayer(app, room, b).also { it.start() }
            // 1920 bytes is 40 ms at 48_000 bytes/s, enough to show the live stream reached the
            // new track.
            await(10_000) { heard.any { (t, n) -> t !in djs && n >= 1920 } }
            RvHttp.authToken = aToken
            second.stop()

            act.findViewById<View>(R.id.btnSpeaker).performClick()
            // The speaker button silences the local DJ player by setting its volume to 0.
            assertEquals(0f, shadowOf(act.localMediaPlayer).leftVolume)
            act.findViewById<View>(R.id.btnDeleteSong).performClick()
            // Deleting the only song empties the playlist, and the room's dj status must then turn
            // to stopped.
            assertEquals(0, list.adapter.count)
            await { TestServer.get("rooms/$room/dj/status") == "stopped" }
        } finally {
            // The listener is static, so it is removed in finally to keep later tests from adding
            // to this map.
            ShadowAudioTrack.removeAudioDataListener(ear)
            VoiceCpRooms.close(ctl)
        }
    }

    /**
     * Uploads a 4096-byte file. The stubbed 125_000 ms duration must appear as "02:05" and reach
     * the server as the long 125_000.
     */
    @Test fun djPlayerUploadsTheSongAndSyncsTheRoom() {
        val me = user()
        val file = File(app.cacheDir, "tune.mp3").apply { writeBytes(ByteArray(4096) { it.toByte() }) }
        val uri = Uri.fromFile(file)
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), ShadowMediaPlayer.MediaInfo(125_000, 0))
        val ctl = Robolectric.buildActivity(DJPlayerActivity::class.java,
            Intent(app, DJPlayerActivity::class.java).putExtra("roomId", room).putExtra("displayId", me)).setup()
        val act = ctl.get()
        // Prev is pressed while the playlist is still empty, checking that the click is tolerated.
        act.findViewById<View>(R.id.btnPrev).performClick()   // nothing to go back to yet
        act.findViewById<View>(R.id.btnAdd).performClick()
        shadowOf(act).receiveResult(shadowOf(act).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        act.findViewById<View>(R.id.btnPlayPause).performClick()
        val list = act.findViewById<ListView>(R.id.listPlaylist)
        list.performItemClick(null, 0, 0)
        assertEquals(listOf("tune.mp3", "%02d:%02d".format(2, 5)), listOf(R.id.txtTitle, R.id.txtTotalTime).map { act.findViewById<TextView>(it).text.toString() })
        await(10_000) { TestServer.get("rooms/$room/dj/status") == "playing" }
        val dj = TestServer.get("rooms/$room/dj") as Map<*, *>
        assertEquals(listOf("tune.mp3", 125_000L, me), listOf(dj["title"], dj["duration"], dj["djId"]))
        assertTrue(dj["audioUrl"].toString().contains("/media/audio/"))
        // Downloading audioUrl and comparing it byte for byte with the file proves the upload is
        // the song itself.
        assertTrue(java.net.URL(dj["audioUrl"].toString()).readBytes().contentEquals(file.readBytes()))
        act.findViewById<View>(R.id.btnPlayPause).performClick()
        await { TestServer.get("rooms/$room/dj/status") == "paused" }
        // Destroying the activity must leave the room's dj status at stopped.
        ctl.pause().stop().destroy()
        await { TestServer.get("rooms/$room/dj/status") == "stopped" }
    }

    @Test fun minimizeShowsTheBubbleAndATapReturnsToTheRoom() {
        user()
        // Overlay permission is granted first, and the test waits until the server's room title
        // has loaded, because the bubble shows that title.
        ShadowSettings.setCanDrawOverlays(true)
        val ctl = VoiceCpRooms.enter(room)
        val act = ctl.get()
        await(10_000) { act.findViewById<TextView>(R.id.txtRoomName).text.toString() == "Voice room" }
        act.findViewById<View>(R.id.btnMinimize).performClick()
        assertTrue(shadowOf(act).isTaskMovedToBack)
        val start = shadowOf(act).nextStartedService
        assertEquals(FloatingRoomService::class.java.name, start.component?.className)
        // Robolectric only records started services, so the test builds FloatingRoomService from
        // the recorded intent and runs its start command.
        val svc = Robolectric.buildService(FloatingRoomService::class.java, start).create().startCommand(0, 1)
        val wm = Shadow.extract<ShadowWindowManagerImpl>(svc.get().getSystemService(WindowManager::class.java))
        // The bubble is the one window-manager view whose subtree contains the 🎙 text; single also
        // asserts that only one such view exists.
        val bubble = wm.views.single { "🎙" in allTexts(it) }
        assertTrue(allTexts(bubble).contains("Voice ro"))
        // DOWN and UP at the same point with no movement form a tap, which must reopen
        // RoomActivity for this room and stop the service.
        bubble.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        bubble.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5f, 5f, 0))
        val back = shadowOf(svc.get()).nextStartedActivity
        assertEquals(RoomActivity::class.java.name to room, back.component?.className to back.getStringExtra("roomId"))
        assertTrue(shadowOf(svc.get()).isStoppedBySelf)
        svc.destroy()
        // Destroying the service must take the bubble out of the window manager.
        assertTrue(wm.views.none { "🎙" in allTexts(it) })
        VoiceCpRooms.close(ctl)
    }

    /**
     * Gathers the text of every TextView in the subtree, which the bubble checks search.
     */
    private fun allTexts(v: View) = VoiceCpRooms.views(v).filterIsInstance<TextView>().map { it.text.toString() }
}
