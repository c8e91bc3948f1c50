/*
 * Builds immutable query descriptions over a database path and turns them into reads or live
 * subscriptions. Each builder copies the current RvQuery and wraps it in a new Query.
 * queryString() renders that spec as URL parameters for one-shot HTTP reads in get(). Live
 * listeners hand the spec to RvRealtime, and child listeners derive added, changed and removed
 * events by diffing consecutive value snapshots.
 */
package com.valmerix.rvdb

import com.valmerix.app.rv.RvHttp
import com.valmerix.app.rv.RvJson

/**
 * Query — builder for query parameters (orderBy, startAt, endAt, limits, equalTo)
 * and listener registration. addValueEventListener subscribes through RvRealtime;
 * get()/addListenerForSingleValueEvent issue a one-shot read.
 */
open class Query internal constructor(internal val rootPath: String, internal val querySpec: RvQuery? = null) {

    /** Shared database instance. */
    internal val db: RvDatabase get() = RvDatabase.getInstance()

    /**
     * The returned query gets its own copy of the spec, so this query and any listener on it keep
     * their settings. The same holds for every builder below.
     */
    fun orderByChild(child: String): Query {
        val spec = querySpec?.copy() ?: RvQuery()
        spec.orderByChild = child
        return Query(rootPath, spec)
    }

    fun orderByKey(): Query {
        val spec = querySpec?.copy() ?: RvQuery()
        spec.orderByKey = true
        return Query(rootPath, spec)
    }

    fun orderByValue(): Query {
        val spec = querySpec?.copy() ?: RvQuery()
        spec.orderByValue = true
        return Query(rootPath, spec)
    }

    fun limitToFirst(n: Int): Query {
        val spec = querySpec?.copy() ?: RvQuery()
        spec.limitFirst = n
        return Query(rootPath, spec)
    }

    fun limitToLast(n: Int): Query {
        val spec = querySpec?.copy() ?: RvQuery()
        spec.limitLast = n
        return Query(rootPath, spec)
    }

    fun startAt(v: Any?): Query {
        val spec = querySpec?.copy() ?: RvQuery()
        spec.startAt = v
        return Query(rootPath, spec)
    }

    fun endAt(v: Any?): Query {
        val spec = querySpec?.copy() ?: RvQuery()
        spec.endAt = v
        return Query(rootPath, spec)
    }

    fun equalTo(v: Any?): Query {
        val spec = querySpec?.copy() ?: RvQuery()
        spec.equalTo = v
        return Query(rootPath, spec)
    }

    /**
     * Reference of the node at [rootPath], bound to this query.
     */
    open val ref: DatabaseReference get() = DatabaseReference(rootPath, this)

    /**
     * Fetch several paths at once. Results are keyed by path without its query string;
     * if any path failed, the task fails with the first error.
     */
    open fun batchGet(paths: List<String>): RvTask<Map<String, DataSnapshot>> {
        val out = RvTask<Map<String, DataSnapshot>>()
        RvRealtime.batchGet(paths) { map, errs ->
            val snaps = LinkedHashMap<String, DataSnapshot>()
            for ((p, v) in map) {
                // Keys are stripped of their query string, so two requested paths that differ only
                // in parameters share one key and the later entry in iteration order overwrites
                // the earlier.
                val path = p.substringBefore('?')
                snaps[path] = DataSnapshot(
                    v, DatabaseReference(path, Query(path)),
                    lastSeg(path))
            }
            // Any error discards the snapshots already collected; the reported error is whichever
            // comes first in the error map's iteration order.
            if (errs.isEmpty()) out.success(snaps)
            else out.failure(errs.values.first())
        }
        return out
    }

    /** Same as [ref]. */
    open val reference: DatabaseReference get() = DatabaseReference(rootPath, this)

    /**
     * Parameters are always emitted in this fixed order, for example orderByChild plus
     * limitToFirst(5) gives "?orderBy=…&limitToFirst=5". Range values are JSON-stringified before
     * encoding, and a null spec or one with nothing set yields "".
     */
    internal fun queryString(): String {
        val parts = ArrayList<String>()
        val spec = querySpec ?: return ""
        spec.orderByChild?.let { parts.add("orderBy" + "=" + it.enc()) }
        // If several ordering flags are set, each adds its own orderBy parameter.
        if (spec.orderByKey) parts.add("orderBy" + "=" + "\"\$key\"")
        if (spec.orderByValue) parts.add("orderBy" + "=" + "\"\$value\"")
        spec.limitFirst?.let { parts.add("limitToFirst=" + it) }
        spec.limitLast?.let { parts.add("limitToLast=" + it) }
        spec.startAt?.let { parts.add("startAt=" + RvJson.stringify(it).enc()) }
        spec.endAt?.let { parts.add("endAt=" + RvJson.stringify(it).enc()) }
        spec.equalTo?.let { parts.add("equalTo=" + RvJson.stringify(it).enc()) }
        return if (parts.isEmpty()) "" else "?" + parts.joinToString("&")
    }

    fun get(): RvTask<DataSnapshot> {
        val task = RvTask<DataSnapshot>()
        RvHttp.asyncResult({
            val qs = queryString()
            val excl = RvRealtime.excludeFor(rootPath)
            // The conditional binds so that excl [a,b] with an empty qs gives "?exclude=a,b", excl
            // [a] with "?limitToFirst=5" gives "?limitToFirst=5&exclude=a", and a null excl leaves
            // qs as is.
            val url = rootPath.pathUrl() +
                if (excl != null && qs.isEmpty()) "?exclude=" + excl.joinToString(",") else qs +
                if (excl != null) "&exclude=" + excl.joinToString(",") else ""
            val resp = RvHttp.get(url)
            // A failed response is thrown inside the async block and reaches the task's failure
            // path through asDbError. The message carries the status and either the error text or
            // the first 120 body characters.
            if (!resp.ok) throw DatabaseError.of("GET failed: ${resp.code} ${resp.err?.message ?: resp.body.take(120)}")
            val parsed = RvJson.parse(resp.body)
            val data = unwrap(parsed)
            DataSnapshot(data, DatabaseReference(rootPath, this), lastSeg(rootPath))
        }, { task.success(it) }, { task.failure(asDbError(it)) })
        return task
    }

    /**
     * A successful task with a null result still produces an empty snapshot, and a
     * non-DatabaseError failure is replaced by a generic one.
     */
    fun addListenerForSingleValueEvent(listener: ValueEventListener): ValueEventListener {
        get().addOnCompleteListener { t ->
            if (t.isSuccessful) listener.onDataChange(t.result ?: DataSnapshot.empty(ref, lastSeg(rootPath)))
            else listener.onCancelled(t.exception as? DatabaseError ?: DatabaseError.of("read failed"))
        }
        return listener
    }

    fun addValueEventListener(listener: ValueEventListener): ValueEventListener {
        val handle = RvListenerHandle()
        RvRealtime.attach(rootPath, querySpec, handle, object : RvRealtime.Delegate {
            override fun onValue(data: Any?, refPath: String) {
                listener.onDataChange(DataSnapshot(data, DatabaseReference(rootPath, this@Query), lastSeg(rootPath)))
            }
            override fun onCancelled(err: DatabaseError) { listener.onCancelled(err) }
        })
        handle.listener = listener
        return listener
    }

    fun addChildEventListener(listener: ChildEventListener): ChildEventListener {
        val ref = DatabaseReference(rootPath, this)
        var prev: Map<String, Any?>? = null
        val handle = RvListenerHandle()
        RvRealtime.attach(rootPath, querySpec, handle, object : RvRealtime.Delegate {
            @Suppress("UNCHECKED_CAST")
            override fun onValue(data: Any?, refPath: String) {
                // Non-map values return early without touching prev, so the next map is still
                // diffed against the last map seen.
                val cur = when (data) {
                    is Map<*, *> -> {
                        val out = LinkedHashMap<String, Any?>()
                        data.keys.map { it.toString() }.let { keys -> childOrder(keys) }.forEach { k -> out[k] = data[k] }
                        out
                    }
                    else -> return
                }
                val before = prev
                prev = cur
                // The first map reports every child as added with no previous key, in childOrder
                // order.
                if (before == null) {
                    cur.keys.forEach { k -> listener.onChildAdded(DataSnapshot(cur[k], ref.child(k), k), null) }
                    return
                }
                cur.keys.forEach { k ->
                    val after = prevSiblingOf(before.keys, k)
                    if (!before.containsKey(k)) {
                        listener.onChildAdded(DataSnapshot(cur[k], ref.child(k), k), after)
                    } else if (before[k] != cur[k]) {
                        listener.onChildChanged(DataSnapshot(cur[k], ref.child(k), k), after)
                    }
                }
                // Removals are reported only after all additions and changes from the same
                // snapshot.
                before.keys.forEach { k -> if (!cur.containsKey(k)) listener.onChildRemoved(DataSnapshot(before[k], ref.child(k), k)) }
            }
            override fun onCancelled(err: DatabaseError) { listener.onCancelled(err) }
        }, listener)
        return listener
    }

    /**
     * Keys that parse as Long come first by numeric value, then the rest lexically. For example,
     * ["b","10","2","a"] becomes ["2","10","a","b"]. Keys beyond Long range count as text.
     */
    private fun childOrder(keys: List<String>): List<String> {
        val numeric = keys.filter { it.toLongOrNull() != null }
        val text = keys.filter { it.toLongOrNull() == null }.sorted()
        return numeric.sortedBy { it.toLong() }.plus(text)
    }

    /**
     * Only keys of the same kind that sort strictly below k are candidates. For example, with keys
     * {"1","3","a"}, k="5" gives "3", k="b" gives "a", and a text k never receives a numeric
     * predecessor.
     */
    private fun prevSiblingOf(keys: Set<String>, k: String): String? {
        val ki = k.toLongOrNull()
        return keys.asSequence().filter { o ->
            if (o == k) return@filter false
            val oi = o.toLongOrNull()
            if (ki != null && oi != null) oi < ki else if (oi == null && ki == null) o < k else false
        }.toList().let { childOrder(it) }.lastOrNull()
    }

    fun keepSynced(listener: Any) { /* no-op */ }

    /**
     * A handle removes itself. For any other listener, the elvis branch detaches by this path and
     * listener.
     */
    fun removeEventListener(listener: EventListener) {
        (listener as? RvListenerHandle)?.remove()
            ?: RvRealtime.detachListener(rootPath, listener)
    }

    /**
     * When the exception has no message, the class's simple name is used.
     */
    internal fun asDbError(e: Exception): DatabaseError = (e as? DatabaseError) ?: DatabaseError.of(e.message ?: e::class.java.simpleName)

    internal fun unwrap(parsed: Any?): Any? {
        // Any parsed object holding both "data" and "path" is treated as an envelope, so only its
        // "data" is returned.
        if (parsed is Map<*, *> && parsed.containsKey("data") && parsed.containsKey("path")) {
            return parsed["data"]
        }
        return parsed
    }

    companion object {
        /**
         * Empty segments are skipped. For example, "users/42/" gives "42", while "" or "/" give
         * null.
         */
        fun lastSeg(p: String): String? = p.split("/").lastOrNull { it.isNotEmpty() }
    }
}
