package com.valmerix.rvdb

/**
 * Shared WebSocket multiplexer for database listeners.
 *
 * Whole paths are subscribed over one socket; every listener key (path + query spec) is also re-read from /db
 * on a timer, and a listener only receives a value when it differs from the last one delivered for its key.
 */
object RvRealtime {

    interface Delegate {
        fun onValue(data: Any?, refPath: String)
        fun onCancelled(err: DatabaseError)
    }

    class Sub(val path: String, val handle: RvListenerHandle, val delegate: Delegate)

    private val io = java.util.concurrent.Executors.newSingleThreadExecutor {
        java.lang.Thread(it, "").apply { isDaemon = true }
    }
    private val fetch = java.util.concurrent.Executors.newSingleThreadExecutor {
        java.lang.Thread(it, "rv-fetch").apply { isDaemon = true }
    }
    private val net = java.util.concurrent.Executors.newSingleThreadExecutor {
        java.lang.Thread(it, "rv-net").apply { isDaemon = true }
    }
    private val poll = java.util.concurrent.Executors.newSingleThreadExecutor {
        java.lang.Thread(it, "rv-poll").apply { isDaemon = true }
    }
    private val pollStarted = java.util.concurrent.atomic.AtomicBoolean(false)
    // null is a valid cached value ("nothing there"), so this map must accept null values
    private val lastValue: MutableMap<String, Any?> = java.util.Collections.synchronizedMap(HashMap<String, Any?>())
    private val lastCanon = java.util.concurrent.ConcurrentHashMap<String, String>()
    // subscribers per listen key (path + query spec)
    private val subs = java.util.concurrent.ConcurrentHashMap<String, java.util.concurrent.CopyOnWriteArrayList<Sub>>()
    @Volatile private var ws: WebSocketLite? = null
    private val connecting = java.util.concurrent.atomic.AtomicBoolean(false)
    @Volatile private var backoffMs = 2000L

    /**
     * Heavy fields left out of single user and room nodes, both socket-side and in /db reads (see [evictLocal]).
     */
    internal fun excludeFor(path: String): Array<String>? {
        val s = path.split('/').filter { it.isNotEmpty() }
        if (s.size == 2 && s[0] == "users") return arrayOf("receivedGifts")
        if (s.size == 2 && s[0] == "rooms") return arrayOf("gifts")
        return null
    }

    /**
     * Strip the excluded fields from a value we deliver to the app (top-level only, where they live).
     */
    private fun evictLocal(data: Any?, exclude: Array<String>?): Any? {
        if (exclude == null || exclude.isEmpty()) return data
        val map = data as? Map<*, *> ?: return data
        for (e in exclude) if (!map.containsKey(e)) continue else return LinkedHashMap(map).also { for (x in exclude) it.remove(x) }
        return data
    }

    internal fun attach(path: String, spec: RvQuery?, handle: RvListenerHandle, delegate: Delegate, listener: EventListener? = null) {
        val k = path + specToKey(spec)
        val list = subs.getOrPut(k) { java.util.concurrent.CopyOnWriteArrayList() }
        val first = list.isEmpty()
        list.add(Sub(path, handle, delegate))
        handle.listener = listener
        handle.detach = { detach(k, handle) }

        // The next successful read for this key is always delivered, changed or not.
        pendingDeliver[k] = true
        io.execute {
            ensureConnected()
            if (first) sendSub(path)
            ensurePoll()
            // Serve the cached value for this key right away, if there is one.
            if (lastValue.containsKey(k)) {
                val cached = lastValue[k]
                com.valmerix.app.rv.RvHttp.onMain { try { delegate.onValue(cached, path) } catch (_: Exception) {} }
            }
            // Read through /db unless this attach just subscribed the path over an open socket.
            val w = ws
            if (w == null || !w.isOpen() || !first) fetch.execute { readThrough(k, path) }
        }
    }

    /**
     * Read the query straight from /db and deliver the result.
     */
    private fun readThrough(k: String, path: String) {
        val r = fetchFor(k, path)
        if (r.ok) {
            lastSize[k] = r.body.length.coerceAtMost(20_000_000)
            val v = evictLocal(unwrap(parseBody(r.body)), excludeFor(path))
            pendingDeliver[k] = false
            commit(k, path, v)
            deliver(path, v, k)
        } else if (!lastValue.containsKey(k)) {
            pendingDeliver[k] = false
            commit(k, path, null); deliver(path, null, k)   // never leave a listener with no snapshot
        }
    }

    // ---- timer-driven live updates ----
    // Every subscribed query is RE-READ on a timer and diffed against the last value, delivering only when it
    // changed. Cadence adapts by payload size so large paths are polled less often.
    private const val POLL_MS = 8000L
    private const val SLOW_BYTES = 50_000
    private const val SLOW_MS = 30_000L
    private val lastPollAt = java.util.concurrent.ConcurrentHashMap<String, Long>()
    // first success after (re)subscribe always delivers (an "initial" value is mandatory); steady-state deliver
    // only on a real canonical diff.
    private val pendingDeliver = java.util.concurrent.ConcurrentHashMap<String, Boolean>()
    private var lastPingAt = 0L

    private fun ensurePoll() {
        if (!pollStarted.compareAndSet(false, true)) return
        poll.execute {
            try {
                while (pollStarted.get()) {
                    try {
                        pollOnce()
                    } catch (_: Exception) {
                    }
                    try {
                        Thread.sleep(POLL_MS)
                    } catch (_: Exception) {
                    }
                }
            } finally {
                pollStarted.set(false); if (subs.isNotEmpty()) ensurePoll()
            }   // never die
        }
    }

    private fun pollOnce() {
        val now = System.currentTimeMillis()
        keepAlivePing(now)
        for ((k, list) in subs) {
            if (list.isEmpty()) continue
            val size = lastSize[k] ?: 0
            val interval = if (size >= SLOW_BYTES) SLOW_MS else POLL_MS
            if (now - (lastPollAt[k] ?: 0L) < interval) continue
            lastPollAt[k] = now
            val path = k.substringBefore('|')
            val r = fetchFor(k, path)
            if (!r.ok) { // network failure must NEVER wipe a healthy value
                if (!lastValue.containsKey(k)) {
                    commit(k, path, null)
                    pendingDeliver[k] = false
                    deliver(path, null, k)
                }
                continue
            }
            // Track payload size from the body we just fetched; it sets the poll cadence.
            lastSize[k] = r.body.length.coerceAtMost(20_000_000)
            val v = evictLocal(unwrap(parseBody(r.body)), excludeFor(path))
            val changed = lastCanon[k] != canon(v)
            val deliverNow = pendingDeliver[k] == true
            if (deliverNow || changed) {
                pendingDeliver[k] = false
                commit(k, path, v)
                deliver(path, v, k)
            }
        }
    }

    // Last response size per key, used to pace polling.
    private val lastSize = java.util.concurrent.ConcurrentHashMap<String, Int>()
    /**
     * GET the base [path] from /db with the query spec carried by [k] and the path's excluded fields.
     */
    private fun fetchFor(k: String, path: String): com.valmerix.app.rv.RvHttp.Resp {
        val spec = k.substringAfter('|', "")
        val exclude = excludeFor(path)
        val qs = StringBuilder("")
        qs.append(escPath(path))
        val p = ArrayList<String>()
        if (spec.isNotEmpty()) { val s = spec.substring(1); if (s.isNotEmpty()) p.add(s) }
        if (exclude != null) p.add("exclude=" + java.net.URLEncoder.encode(exclude.joinToString(","), "UTF-8"))
        if (p.isNotEmpty()) qs.append('?').append(p.joinToString("&"))
        return com.valmerix.app.rv.RvHttp.request("GET", qs.toString(), null)
    }

    /** Deliver a value at 'path': listeners on that exact node get it as their value, listeners on its
     *  ancestors get it merged into their cached snapshot. Refreshes the cache first. A value read for
     *  one key [from] goes to that key alone of the keys on 'path', since the others have other queries. */
    internal fun deliver(path: String, data: Any?, from: String? = null) {
        for ((k, list) in subs) {
            if (list.isEmpty()) continue
            val lp = k.substringBefore('|')
            if (lp == path) {
                if (from != null && k != from) continue
                val whole = coalesceWholeUser(k, lp, data)
                commit(k, lp, whole); pendingDeliver[k] = false; deliverTo(list, whole, lp)
            } else if (lp.isNotEmpty() && path.startsWith("$lp/")) {
                // A change below this listener's path: apply it in place to the cached snapshot.
                mergeDelta(k, lp, list, path, data)
            }
        }
    }

    /**
     * A partial payload for a single user node is merged over the last whole-user snapshot, so the listener
     * always receives a complete user.
     */
    private fun coalesceWholeUser(k: String, listenPath: String, data: Any?): Any? {
        val delta = data as? Map<*, *> ?: return data
        val segs = listenPath.split('/')
        // users/{uid} listeners only
        if (segs.size != 2 || segs[0] != "users") return data
        // a payload carrying the user's own fields is already whole
        if (delta.containsKey("createdAt") || delta.containsKey("userType") || delta.containsKey("rank")) return data
        val prev = lastValue[k] as? Map<*, *> ?: return data
        if (!prev.containsKey("createdAt") && !prev.containsKey("userType") && !prev.containsKey("rank")) return data
        val merged = LinkedHashMap<Any?, Any?>()
        for ((mk, mv) in prev) merged[mk] = mv
        for ((mk, mv) in delta) merged[mk] = mv
        return merged
    }

    /** Immutably merge 'data' at 'path' into THIS listener's local snapshot ([lastValue]), then hand the whole
     *  updated value to the [list] listeners. Nothing is fetched.
     */
    private fun mergeDelta(k: String, listenPath: String, list: List<Sub>, path: String, data: Any?) {
        // No snapshot yet: the poll/initial read establishes truth. A snapshot of null (an empty path) is a base.
        if (!lastValue.containsKey(k)) return
        val base = lastValue[k]
        if (base == null && data == null) return   // a removal under an empty path changes nothing
        val parts = path.removePrefix("$listenPath/").split('/').filter { it.isNotEmpty() }
        val next = deepSetCopy(base, parts, data) ?: return
        commit(k, listenPath, next)
        deliverTo(list, next, listenPath)
    }

    /**
     * Immutable deep set of [value] at [segs] into [base]: copies the maps along the path (a missing or non-map
     * node becomes an empty map) and sets the leaf; a null [value] removes it.
     */
    @Suppress("UNCHECKED_CAST")
    private fun deepSetCopy(base: Any?, segs: List<String>, value: Any?): Any? {
        if (segs.isEmpty()) return value
        val node = (base as? Map<Any?, Any?>)?.let { LinkedHashMap<Any?, Any?>(it) } ?: LinkedHashMap()
        val k = segs[0]
        if (segs.size == 1) {
            if (value == null) node.remove(k) else node[k] = value
        } else {
            node[k] = deepSetCopy(node[k], segs.drop(1), value)
        }
        return node
    }

    /** Cache [data] and its canonical form under the FULL query key [k]. */
    private fun commit(k: String, path: String, data: Any?) {
        lastValue[k] = data; lastCanon[k] = canon(data)
    }


    private fun deliverTo(list: List<Sub>, data: Any?, listenPath: String) {
        for (s in list.toList()) com.valmerix.app.rv.RvHttp.onMain {
            try {
                s.delegate.onValue(data, listenPath)
            } catch (_: Exception) {
            }
        }
    }

    private fun keepAlivePing(now: Long) {
        val w = ws ?: return
        if (!w.isOpen()) return
        if (now - lastPingAt < 15_000L) return
        lastPingAt = now
        try {
            w.send("""{"op":"ping"}""")
        } catch (_: Exception) {
        }
    }

    private fun canon(v: Any?): String = try {
        com.valmerix.app.rv.RvJson.stringify(v)
    } catch (_: Exception) {
        ""
    }

    private fun parseBody(body: String): Any? = try {
        com.valmerix.app.rv.RvJson.parse(body)
    } catch (_: Exception) {
        null
    }

    /** Unwrap a standalone GET envelope {path,data} to its data; whole-collection reads pass through. */
    private fun unwrap(parsed: Any?): Any? {
        val m = parsed as? Map<*, *>
        return if (m != null && m.containsKey("data") && m.containsKey("path")) m["data"] else parsed
    }

    /** Does any remaining subscription still listen on [path]? (any spec) — guards UNSUB across specs. */
    private fun remainsOn(path: String): Boolean = subs.keys.any { it.substringBefore('|') == path }

    /** Remove every listener on [path]. Send UNSUB only if no spec remains on it. */
    fun detachAll(path: String) {
        var removed = false
        val it = subs.iterator()
        while (it.hasNext()) {
            val e = it.next()
            if (e.value.isEmpty()) continue
            // match on Sub.path
            val hit = e.value.any { it.path == path }
            if (hit) {
                val before = e.value.size
                e.value.removeAll { it.path == path }
                if (e.value.size != before) { if (e.value.isEmpty()) it.remove(); removed = true }
            }
        }
        if (removed && !remainsOn(path)) io.execute { sendUnsub(path) }
    }

    /**
     * Remove the listeners on [path] whose handle carries [listener]. Send UNSUB only if no spec remains on it.
     */
    fun detachListener(path: String, listener: EventListener) {
        var removed = false
        val it = subs.iterator()
        while (it.hasNext()) {
            val e = it.next()
            var changed = false
            val before = e.value.size
            e.value.removeAll { it.path == path && it.handle.listener === listener }
            if (e.value.size != before) changed = true
            if (changed) { if (e.value.isEmpty()) it.remove(); removed = true }
        }
        if (removed && !remainsOn(path)) io.execute { sendUnsub(path) }
    }

    internal fun detach(k: String, handle: RvListenerHandle) {
        val list = subs[k] ?: return
        val gone = list.firstOrNull { it.handle === handle }
        gone?.let { list.remove(it) }
        if (list.isEmpty()) subs.remove(k)
        // Send UNSUB only once NO subscription (of any spec) remains on that path.
        if (gone != null && !remainsOn(gone.path)) io.execute { sendUnsub(gone.path) }
    }

    private fun specToKey(spec: RvQuery?): String {
        if (spec == null) return ""
        // "|" then the query string, so fetchFor sends what follows its "?" as the read's parameters.
        return "|" + Query("", spec).queryString()
    }

    private fun ensureConnected() {
        // Connect only when there is no open socket and no connect already in flight.
        val w = ws
        if (w != null && w.isOpen()) return
        if (!connecting.compareAndSet(false, true)) return
        net.execute { doConnect() }
    }

    private fun doConnect() {
        try {
            val token = com.valmerix.app.rv.RvHttp.authToken
            if (token == null) {
                connecting.set(false); scheduleReconnect(); return
            }
            val host = com.valmerix.app.rv.RvHttp.wsBase()
            val uri = java.net.URI(host + "/ws?token=" + token)
            val sock = WebSocketLite.connect(uri)
            ws = sock
            socketToken = token
            sock.setOnMessage { text ->
                try {
                    val m = (com.valmerix.app.rv.RvJson.parse(text) as? Map<*, *>) ?: return@setOnMessage
                    val path = m["path"] as? String ?: return@setOnMessage
                    deliver(path, m["data"])
                } catch (_: Exception) {
                }
            }
            sock.setOnClose {
                ws = null; connecting.set(false); scheduleReconnect()
            }
            // re-subscribe the path of every listener key, and register the on-disconnect operations again
            for (list in subs.values) list.firstOrNull()?.let { sendSub(it.path) }
            for (m in onDisconnectOps.values) try { sock.send(m) } catch (_: Exception) {}
            connecting.set(false)
            backoffMs = 1000L
        } catch (_: Exception) {
            connecting.set(false); scheduleReconnect()
        }
    }

    @Volatile private var socketToken: String? = null

    /**
     * Reconnect when the open socket was brought up with a different token than the current one.
     * No-op when the token hasn't changed.
     */
    fun onTokenChanged() {
        io.execute {
            val live = ws ?: return@execute
            if (!live.isOpen()) return@execute
            if (com.valmerix.app.rv.RvHttp.authToken != socketToken) {
                ws?.close()
                ws = null; connecting.set(false); backoffMs = 1000L
                if (subs.isNotEmpty()) ensureConnected()
            }
        }
    }

    internal fun scheduleReconnect() {
        if (subs.isEmpty()) return
        val wait = backoffMs
        backoffMs = (backoffMs * 2).coerceAtMost(20000L)
        net.execute {
            Thread.sleep(wait)
            ensureConnected()
        }
    }

    private fun sendSub(path: String) {
        try {
            // delta:true asks the server for only the changed subfield; exclude drops the heavy fields socket-side.
            val ex = excludeFor(path)
            val w = ws ?: return
            if (!w.isOpen()) return
            val msg = if (ex != null) "{\"op\":\"sub\",\"path\":\"${esc(path)}\",\"delta\":true,\"exclude\":[" +
                    ex.joinToString(",") { "\"$it\"" } + "]}" else "{\"op\":\"sub\",\"path\":\"${esc(path)}\",\"delta\":true}"
            w.send(msg)
        } catch (_: Exception) {
        }
    }

    // On-disconnect operations of this client by path, as sent to the server.
    private val onDisconnectOps = java.util.concurrent.ConcurrentHashMap<String, String>()

    /** Registers (or, with action "cancel", drops) what the server does at [path] when this socket closes. */
    internal fun onDisconnect(path: String, action: String, value: Any?): RvTask<Unit> {
        val msg = com.valmerix.app.rv.RvJson.stringify(mapOf("op" to "onDisconnect", "path" to path, "action" to action, "value" to value))
        if (action == "cancel") onDisconnectOps.remove(path) else onDisconnectOps[path] = msg
        val task = RvTask<Unit>()
        io.execute {
            ensureConnected()
            try { ws?.takeIf { it.isOpen() }?.send(msg) } catch (_: Exception) {}
            task.success(Unit)
        }
        return task
    }

    private fun sendUnsub(path: String) {
        try {
            val w = ws ?: return
            if (w.isOpen()) w.send("{\"op\":\"unsub\",\"path\":\"${esc(path)}\"}")
        } catch (_: Exception) {
        }
    }

    private fun esc(s: String): String = s.replace("\\", "\\\\").replace("\"", "\\\"")

    private fun escPath(path: String): String =
        path.split('/').filter { it.isNotEmpty() }
            .joinToString("/") { java.net.URLEncoder.encode(it, "UTF-8") }

    // ── BATCH GET fetcher ────────────────────────────────────────────────────────────────
    // ONE /db/batch request for many {path[?query]}. Successful results and per-path errors
    // (as [DatabaseError]) are handed to `done` on the main thread. Runs on RvHttp's request
    // thread, in order with the app's other requests.
    fun batchGet(
        paths: List<String>,
        done: (results: Map<String, Any?>, errors: Map<String, DatabaseError>) -> Unit
    ) {
        if (paths.isEmpty()) { done(emptyMap(), emptyMap()); return }
        // Split each ref into base path + its query string.
        val parsed = paths.associate { p ->
            val q = p.indexOf('?')
            (if (q >= 0) p.substring(0, q) else p) to (if (q >= 0) p.substring(q + 1) else "")
        }
        // Exclude table per base path.
        val excludes = HashMap<String, Array<String>?>()
        com.valmerix.app.rv.RvHttp.pool.execute {
        val envelope = try {
            val keys = parsed.map { (path, spec) ->
                if (path !in excludes) excludes[path] = excludeFor(path)
                val parts = ArrayList<String>()
                if (spec.isNotEmpty()) parts.add(spec)
                excludes[path]?.let { parts.add("exclude=" + java.net.URLEncoder.encode(it.joinToString(","), "UTF-8")) }
                if (parts.isNotEmpty()) "$path?${parts.joinToString("&")}" else path
            }
            val body = com.valmerix.app.rv.RvJson.stringify(mapOf("paths" to keys))
            com.valmerix.app.rv.RvHttp.post("/db/batch", body)
        } catch (e: Exception) {
            com.valmerix.app.rv.RvHttp.Resp(0, "", e)
        }
        if (!envelope.ok || envelope.body.isBlank()) {
            com.valmerix.app.rv.RvHttp.onMain { done(emptyMap(), mapOf("" to DatabaseError.of("batch failed"))) }
            return@execute
        }
        val root = com.valmerix.app.rv.RvJson.parse(envelope.body) as? Map<*, *>
        val results = root?.get("results") as? Map<*, *>
            ?: run { com.valmerix.app.rv.RvHttp.onMain { done(emptyMap(), mapOf("" to DatabaseError.of("batch failed"))) }; return@execute }

        val okMap = LinkedHashMap<String, Any?>()
        val errMap = LinkedHashMap<String, DatabaseError>()
        for ((key0, v) in results) {
            val key = key0.toString()
            val entry = v as? Map<*, *>
            val status = (entry?.get("status") as? Number)?.toInt() ?: 500
            if (status in 200..299) {
                // apply the local exclude eviction
                okMap[key] = evictLocal(entry?.get("data"), excludes[key])
            } else {
                errMap[key] = DatabaseError.of("status $status")
            }
        }
        com.valmerix.app.rv.RvHttp.onMain { done(okMap, errMap) }
        }
    }
}
