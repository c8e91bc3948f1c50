// Stands in for the WebSocket side of the app's server (which can't be had): /ws pushes every
// change of the JSON tree at or below a subscribed path ({"op":"sub"|"unsub"|"ping"} in,
// {"path","data"} out); /signal relays WebRTC offers, answers and ICE between the members of a
// room (ids are displayIds); /live relays a DJ's control messages and PCM frames to a room's
// listeners, replaying the last djStart to one who joins late.
package com.valmerix.stub

import com.valmerix.app.rv.RvJson
import org.eclipse.jetty.websocket.api.Callback
import org.eclipse.jetty.websocket.api.Session
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/** One client socket: sends are serialised and wait for completion. */
open class Peer(val uid: String, val did: String) : Session.Listener.AutoDemanding {
    @Volatile var session: Session? = null

    override fun onWebSocketOpen(s: Session) { session = s }

    fun send(text: String) = sendWith { s, cb -> s.sendText(text, cb) }

    fun send(bytes: ByteArray) = sendWith { s, cb -> s.sendBinary(ByteBuffer.wrap(bytes), cb) }

    @Synchronized private fun sendWith(op: (Session, Callback) -> Unit) {
        val s = session ?: return
        try {
            val done = Callback.Completable()
            op(s, done)
            done.get(10, TimeUnit.SECONDS)
        } catch (_: Exception) {
            // A client that can't take a message is dropped without a close frame, so it reconnects.
            s.disconnect()
        }
    }

    fun json(text: String): Map<*, *>? = try { RvJson.parse(text) as? Map<*, *> } catch (_: Exception) { null }
}

class Sockets(private val tree: JsonTree) {
    private val db = CopyOnWriteArrayList<DbPeer>()
    private val pushes = Executors.newSingleThreadExecutor { Thread(it, "stub-push").apply { isDaemon = true } }
    private val signal = CopyOnWriteArrayList<SignalPeer>()
    private val live = CopyOnWriteArrayList<LivePeer>()
    private val djStart = ConcurrentHashMap<String, String>()

    init { tree.onWrite = ::changed }

    /** Under the tree's lock: queue, in commit order, what each subscription must see of a write at [w]. */
    private fun changed(w: String) {
        for (c in db) for ((p, ex) in c.subs) {
            val msg = when {
                w == p || p.startsWith("$w/") || w.isEmpty() -> snapshot(p, ex)
                p.isEmpty() || w.startsWith("$p/") -> {
                    if (JsonTree.segs(w.removePrefix(p))[0] in ex) continue
                    RvJson.stringify(mapOf("path" to w, "data" to tree.get(w)))
                }
                else -> continue
            }
            pushes.execute { c.send(msg) }
        }
    }

    private fun snapshot(p: String, ex: List<String>): String =
        RvJson.stringify(mapOf("path" to p, "data" to tree.query(p, if (ex.isEmpty()) emptyMap() else mapOf("exclude" to ex.joinToString(",")))))

    inner class DbPeer(uid: String) : Peer(uid, "") {
        val subs = ConcurrentHashMap<String, List<String>>()
        /** What to write at each path when this socket closes: ("set", value) or ("update", map). */
        private val onClose = ConcurrentHashMap<String, Pair<String, Any?>>()

        override fun onWebSocketOpen(s: Session) { super.onWebSocketOpen(s); db.add(this) }
        override fun onWebSocketClose(code: Int, reason: String?) {
            db.remove(this)
            for ((path, op) in onClose) {
                @Suppress("UNCHECKED_CAST")
                if (op.first == "update") tree.update(path, op.second as Map<String, Any?>) else tree.put(path, op.second)
            }
        }

        override fun onWebSocketText(text: String) {
            val m = json(text) ?: return
            val path = JsonTree.segs(m["path"] as? String ?: "").joinToString("/")
            when (m["op"]) {
                "sub" -> synchronized(tree.lock) {
                    val ex = (m["exclude"] as? List<*>).orEmpty().map { it.toString() }
                    subs[path] = ex
                    val snap = snapshot(path, ex)
                    pushes.execute { send(snap) }
                }
                "unsub" -> subs.remove(path)
                "onDisconnect" -> when (val action = m["action"]) {
                    "set", "update" -> onClose[path] = Pair(action.toString(), m["value"])
                    else -> onClose.remove(path)
                }
                "ping" -> pushes.execute { send("""{"op":"pong"}""") }
            }
        }
    }

    inner class SignalPeer(uid: String, did: String) : Peer(uid, did) {
        @Volatile var room: String? = null

        private fun others() = signal.filter { it !== this && it.room != null && it.room == room }

        override fun onWebSocketOpen(s: Session) { super.onWebSocketOpen(s); signal.add(this) }

        override fun onWebSocketClose(code: Int, reason: String?) {
            signal.remove(this)
            leave()
        }

        private fun leave() {
            if (room == null) return
            others().forEach { it.send(RvJson.stringify(mapOf("op" to "memberLeave", "did" to did))) }
            room = null
        }

        override fun onWebSocketText(text: String) {
            val m = json(text) ?: return
            when (val op = m["op"]) {
                "join" -> {
                    leave()
                    room = m["roomId"]?.toString()
                    val peers = others()
                    send(RvJson.stringify(mapOf("op" to "joined", "self" to did, "peers" to peers.map { mapOf("did" to it.did) })))
                    peers.forEach { it.send(RvJson.stringify(mapOf("op" to "memberJoin", "did" to did))) }
                }
                "offer", "answer", "ice", "restart" -> {
                    val out = LinkedHashMap<String, Any?>()
                    m.forEach { (k, v) -> if (k != "to") out[k.toString()] = v }
                    out["op"] = op
                    out["from"] = did
                    val msg = RvJson.stringify(out)
                    others().filter { it.did == m["to"] }.forEach { it.send(msg) }
                }
            }
        }
    }

    inner class LivePeer(uid: String, did: String) : Peer(uid, did) {
        @Volatile var listening: String? = null
        @Volatile var djRoom: String? = null

        private fun listeners() = live.filter { it !== this && it.listening != null && it.listening == djRoom }

        override fun onWebSocketOpen(s: Session) { super.onWebSocketOpen(s); live.add(this) }
        override fun onWebSocketClose(code: Int, reason: String?) { live.remove(this) }

        override fun onWebSocketText(text: String) {
            val m = json(text) ?: return
            when (m["op"]) {
                "listen" -> {
                    listening = m["roomId"]?.toString()
                    listening?.let { djStart[it] }?.let { send(it) }
                }
                "djStart", "djCtl", "djStop" -> {
                    (m["roomId"] as? String)?.let { djRoom = it }
                    val room = djRoom ?: return
                    when (m["op"]) { "djStart" -> djStart[room] = text; "djStop" -> djStart.remove(room) }
                    listeners().forEach { it.send(text) }
                }
            }
        }

        override fun onWebSocketBinary(payload: ByteBuffer, callback: Callback) {
            val bytes = ByteArray(payload.remaining()).also { payload.get(it) }
            callback.succeed()
            if (djRoom != null) listeners().forEach { it.send(bytes) }
        }
    }

    /** Ends every /ws client's connection at once (its on-disconnect writes apply), as the end of its process would. */
    fun dropClients() { for (c in db) { c.onWebSocketClose(1001, "dropped"); c.session?.disconnect() } }

    /** Whether a /ws client has subscribed to [path]. */
    fun subscribed(path: String): Boolean = db.any { it.subs.containsKey(path) }

    fun dbPeer(uid: String) = DbPeer(uid)
    fun signalPeer(uid: String, did: String) = SignalPeer(uid, did)
    fun livePeer(uid: String, did: String) = LivePeer(uid, did)
}
