/*
 * Keeps one WebSocket to the signaling endpoint open on a daemon thread, reconnecting with growing
 * delays, and relays WebRTC negotiation messages in both directions. Callers set the room with
 * setRoom and then call start. runLoop connects with the current auth token, joins the room each
 * time a socket opens, and polls until the socket closes or stop is called. Incoming JSON is
 * parsed in dispatch, and each listener call is posted to the given Handler. The send methods
 * write to whichever socket is current and do nothing while none is.
 */
package com.valmerix.app.rtc

import android.os.Handler
import android.util.Log
import com.valmerix.app.rv.RvAuthStore
import com.valmerix.app.rv.RvHttp
import com.valmerix.rvdb.WebSocketLite
import org.json.JSONObject
import java.net.URI

/** Сигналинг: подключение/переподключение WSS /signal. Каждое сообщение — в handler. */
class RtcSignaling(private val handler: Handler) {

    /**
     * Every callback runs on the handler's thread and is skipped if stop ran before the posted
     * task executed.
     */
    interface Listener {
        fun onJoined(self: String, peers: List<String>)
        fun onMemberJoin(did: String)
        fun onMemberLeave(did: String)
        /**
         * Fired only when the socket that closed is still the current one and the client is still
         * running.
         */
        fun onDown()
        fun onAnswer(from: String, sdpType: String, sdp: String)
        fun onOffer(from: String, sdpType: String, sdp: String)
        fun onIce(from: String, candidate: String, sdpMid: String?, sdpMLineIndex: Int)
        fun onRestart(from: String)
    }

    var listener: Listener? = null
    /**
     * While this is empty, no join is sent when a socket opens.
     */
    @Volatile private var roomId: String = ""

    @Volatile private var running = false
    @Volatile private var ws: WebSocketLite? = null
    @Volatile private var thread: Thread? = null

    fun start() {
        if (running) return
        running = true
        // The thread is stored so that alive() can tell the current loop apart from an older one.
        Thread({ runLoop() }, "rv-signal").also { it.isDaemon = true; thread = it; it.start() }
    }

    /**
     * The loop notices the cleared flag at its next alive() check, and closing the socket ends its
     * open-session polling early.
     */
    fun stop() {
        running = false
        val sock = synchronized(this) { ws }
        sock?.let { try { it.close() } catch (_: Exception) {} }
        ws = null
    }

    fun setRoom(id: String) { roomId = id }

    /**
     * Comparing against the stored thread makes an earlier loop return after stop and a new start,
     * so two loops never keep running together.
     */
    private fun alive(): Boolean = running && thread === Thread.currentThread()

    /** Присоединиться к комнате ключа (op join, roomId). */
    fun sendJoin() {
        // Unlike the other send methods, this one swallows send exceptions.
        try { ws?.send(JSONObject().put("op", "join").put("roomId", roomId).toString()) } catch (_: Exception) {}
    }

    fun sendOffer(to: String, sdpType: String, sdp: String) {
        ws?.send(JSONObject().put("op", "offer").put("to", to)
            .put("sdp", JSONObject().put("type", sdpType).put("sdp", sdp)).toString())
    }

    fun sendAnswer(to: String, sdpType: String, sdp: String) {
        ws?.send(JSONObject().put("op", "answer").put("to", to)
            .put("sdp", JSONObject().put("type", sdpType).put("sdp", sdp)).toString())
    }

    fun sendIce(to: String, candidate: String, sdpMid: String?, sdpMLineIndex: Int) {
        ws?.send(JSONObject().put("op", "ice").put("to", to).put(
            "candidate",
            JSONObject().put("candidate", candidate).put("sdpMid", sdpMid ?: JSONObject.NULL)
                .put("sdpMLineIndex", sdpMLineIndex)
        ).toString())
    }

    fun sendRestart(to: String) {
        ws?.send(JSONObject().put("op", "restart").put("to", to).toString())
    }

    private fun runLoop() {
        // The delay doubles after each failed attempt up to 15 s: 1, 2, 4, 8, 15, 15 s.
        var backoff = 1000L
        while (alive()) {
            val token = RvHttp.authToken ?: RvAuthStore.token()
            // Without a token, no connection is tried, and the loop waits and retries.
            if (token.isNullOrEmpty()) {
                if (!alive()) return
                sleep(backoff); backoff = minOf(backoff * 2, 15000); continue
            }
            try {
                val url = RvHttp.wsBase() + "/signal?token=" + token
                val lite = WebSocketLite.connect(URI(url), 15000)
                // If stop happened during the connect, which can take up to 15 s, the new socket
                // is closed so that it does not outlive stop.
                if (!alive()) { try { lite.close() } catch (_: Exception) {}; return }
                synchronized(this) { ws = lite }
                lite.setOnMessage { msg -> dispatch(msg) }
                // The identity check keeps a late close from a replaced socket from reporting a
                // drop.
                lite.setOnClose { handler.post { if (running && ws === lite) listener?.onDown() } }
                backoff = 1000L
                // The join is repeated on every reconnect so that the client rejoins the room
                // after a drop.
                if (roomId.isNotEmpty()) {
                    // join сразу на открытии
                    try { lite.send(JSONObject().put("op", "join").put("roomId", roomId).toString()) } catch (_: Exception) {}
                }
                // держим соединение, пока живо
                while (alive() && lite.isOpen) { Thread.sleep(400) }
                // The field is cleared only if no newer socket has replaced it.
                synchronized(this) { if (ws === lite) ws = null }
                if (!alive()) return
                // After a session that was open, the next wait is 1 s and then 2 s.
                backoff = 1000L // была живая сессия → быстрый реконнект
            } catch (e: Exception) {
                Log.w("RvVoice", "signal connect error: ${e.message}")
            }
            if (!alive()) return
            sleep(backoff)
            backoff = minOf(backoff * 2, 15000)
        }
    }

    private fun sleep(ms: Long) { try { Thread.sleep(ms) } catch (_: Exception) {} }

    /**
     * Fields are extracted before posting, and missing strings become empty. If the JSON is
     * malformed or a peers entry is not an object, the exception drops the whole message, and
     * unknown ops are ignored.
     */
    private fun dispatch(raw: String) {
        try {
            val j = JSONObject(raw)
            when (j.optString("op")) {
                "joined" -> {
                    val self = j.optString("self")
                    val peers = ArrayList<String>()
                    j.optJSONArray("peers")?.let { a -> for (i in 0 until a.length()) peers.add(a.getJSONObject(i).optString("did")) }
                    handler.post { if (running) listener?.onJoined(self, peers) }
                }
                "memberJoin" -> { val did = j.optString("did"); handler.post { if (running) listener?.onMemberJoin(did) } }
                "memberLeave" -> { val did = j.optString("did"); handler.post { if (running) listener?.onMemberLeave(did) } }
                "offer" -> { val s = j.optJSONObject("sdp"); val t = s?.optString("type") ?: ""; val sd = s?.optString("sdp") ?: ""; val from = j.optString("from"); handler.post { if (running) listener?.onOffer(from, t, sd) } }
                "answer" -> { val s = j.optJSONObject("sdp"); val t = s?.optString("type") ?: ""; val sd = s?.optString("sdp") ?: ""; val from = j.optString("from"); handler.post { if (running) listener?.onAnswer(from, t, sd) } }
                "ice" -> { val c = j.optJSONObject("candidate"); val cand = c?.optString("candidate") ?: ""; val mid = if (c == null || c.isNull("sdpMid")) null else c.optString("sdpMid"); val ml = c?.optInt("sdpMLineIndex", 0) ?: 0; val from = j.optString("from"); handler.post { if (running) listener?.onIce(from, cand, mid, ml) } }
                "restart" -> { val from = j.optString("from"); handler.post { if (running) listener?.onRestart(from) } }
            }
        } catch (_: Exception) {}
    }
}
