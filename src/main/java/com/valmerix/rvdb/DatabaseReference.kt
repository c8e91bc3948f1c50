package com.valmerix.rvdb

import com.valmerix.app.rv.RvHttp
import com.valmerix.app.rv.RvJson

/**
 * **DatabaseReference** — a reference to one database path. Writes go through the async executor and
 * complete via [RvTask]; onFailure runs for HTTP errors. [runTransaction]
 * (read → mutate → POST {set, prev}) and [onDisconnect].
 */
public class DatabaseReference internal constructor(
    public val path: String, private val query: Query,
) : Query(path, query.querySpec) {

    public val key: String? get() = lastSeg(path)
    public val database: RvDatabase get() = RvDatabase.instance
    override val ref: DatabaseReference get() = this
    override val reference: DatabaseReference get() = this

    public val parent: DatabaseReference?
        get() {
            // A top-level path such as "x" has no '/', so its parent is root. The
            // root "" yields null.
            if (path.isEmpty()) return null
            val i = path.lastIndexOf('/'); if (i < 0) return create("")
            return create(path.substring(0, i))
        }

    public fun child(rel: String): DatabaseReference {
        val p = rel.trim('/')
        // Slashes at either end of rel are dropped. For example, "a/b" + "/c/" gives "a/b/c", an
        // empty rel returns this path, and on the root "" + "x" gives "x".
        return create(if (p.isEmpty()) path else if (path.isEmpty()) p else "$path/$p")
    }

    /** push() — a child at a fresh key from [RvPushKeys]. */
    public fun push(): DatabaseReference = child(RvPushKeys.serverKey())

    public val root: DatabaseReference get() = create("")

    /** set(value): PUT (null = DELETE). */
    public fun setValue(value: Any?): RvTask<Unit> {
        val task = RvTask<Unit>()
        RvHttp.asyncResult({
            val body = RvJson.stringify(RvServerValue.encode(value))
            val r = if (value == null) RvHttp.delete(pathUrl(path)) else RvHttp.put(pathUrl(path), body)
            // The error carries the status code plus the transport error's message, or else the
            // first 120 characters of the response body.
            if (!r.ok) throw DatabaseError.of("setValue failed: ${r.code} ${r.err?.message ?: r.body.take(120)}")
            null
        }, { task.success(Unit) }, { task.failure(asDbError(it)) })
        return task
    }

    /** RTDB's setValueAsync — the fire-and-forget write variant (ours
     *  is already executor-backed → same as [setValue], onSuccess ignorable). */
    public fun setValueAsync(value: Any?): RvTask<Unit> = setValue(value)

    /** updateChildren(map): PATCH → merge at this path. */
    public fun updateChildren(update: Map<String, Any?>): RvTask<Unit> {
        val task = RvTask<Unit>()
        RvHttp.asyncResult({
            val body = RvJson.stringify(update.mapValues { RvServerValue.encode(it.value) })
            val r = RvHttp.patch(pathUrl(path), body)
            if (!r.ok) throw DatabaseError.of("updateChildren failed: ${r.code} ${r.err?.message ?: r.body.take(120)}")
            null
        }, { task.success(Unit) }, { task.failure(asDbError(it)) })
        return task
    }

    public fun removeValue(): RvTask<Unit> {
        val task = RvTask<Unit>()
        RvHttp.asyncResult({
            val r = RvHttp.delete(pathUrl(path))
            if (!r.ok) throw DatabaseError.of("removeValue failed: ${r.code} ${r.err?.message ?: r.body.take(120)}")
            null
        }, { task.success(Unit) }, { task.failure(asDbError(it)) })
        return task
    }

    /** Detaches [listener] from this reference. */
    public fun removeEventListener(listener: ValueEventListener): Unit = RvRealtime.detachListener(path, listener)

    public fun onDisconnect(): OnDisconnectRef = OnDisconnectRef(this)

    /**
     * runTransaction(txn) — loop of read → mutate → POST {set, prev} to `…/txn`,
     * retried while the server reports `committed = false`, at most 8 attempts.
     * An aborted handler result ends with committed=false. Failures reach the
     * handler and the task as [DatabaseError].
     */
    public fun runTransaction(
        handler: Transaction.Handler, extra: Map<String, Any?>? = null,
    ): RvTask<DataSnapshot> {
        val task = RvTask<DataSnapshot>()
        RvHttp.asyncResult({
            var committed = false
            var snap: DataSnapshot? = null
            var attempt = 0
            // At most 8 attempts. If the server still reports committed=false after the eighth,
            // the task succeeds with committed=false and the last snapshot built from the server's
            // reply.
            while (attempt < 8 && !committed) {
                attempt++
                val cur = readNow()
                val data = MutableData(cur)
                val txnResult = handler.doTransaction(data)
                // An aborted handler ends the loop at once, with no POST, and its snapshot holds
                // the value it was given.
                if (!txnResult.isSuccess) {
                    val out = TxnOut(DataSnapshot(cur, this@DatabaseReference, key), false)
                    return@asyncResult out
                }
                var nv = data.finalValue()
                val body = RvJson.stringify(java.util.LinkedHashMap<String, Any?>().apply {
                    put("set", RvServerValue.encode(nv))
                    // "prev" is the value the handler mutated, sent as read and not passed through
                    // RvServerValue.encode.
                    put("prev", cur)
                    // Extra entries go in after "set" and "prev", so an extra key named "set" or
                    // "prev" replaces those values in the body.
                    extra?.forEach { (k, v) -> put(k, v) }
                })
                val r = RvHttp.post("${pathUrl(path)}/txn", body)
                if (!r.ok) throw DatabaseError.of("runTransaction failed: ${r.code} ${r.err?.message ?: r.body.take(120)}")
                val m = RvJson.parse(r.body) as? Map<*, *>
                // A missing "committed" flag counts as committed.
                committed = (m?.get("committed") as? Boolean) ?: true
                // When the reply has "data", it replaces the local result, so the snapshot shows
                // the server's stored value rather than the handler's.
                if (m != null && m.containsKey("data")) nv = m["data"]
                snap = DataSnapshot(nv, this@DatabaseReference, key)
            }
            val s = snap ?: DataSnapshot(readNow(), this@DatabaseReference, key)
            TxnOut(s, committed)
        }, { out ->
            handler.onComplete(null, out.committed, out.snap)
            task.success(out.snap)
        }, { e ->
            handler.onComplete(asDbError(e), false, null)
            task.failure(asDbError(e))
        })
        return task
    }

    private fun readNow(): Any? {
        val r = RvHttp.get(pathUrl(path))
        if (!r.ok) throw DatabaseError.of("read failed: ${r.code} ${r.err?.message ?: r.body.take(120)}")
        return unwrap(RvJson.parse(r.body))
    }

    internal class TxnOut(val snap: DataSnapshot, val committed: Boolean)

    public companion object {
        /**
         * Build a reference without inspecting the path.
         */
        internal fun create(path: String): DatabaseReference = DatabaseReference(path, Query(path))
    }
}
