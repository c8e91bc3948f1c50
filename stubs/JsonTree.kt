// Stands in for the database of the app's server (which can't be had): the JSON tree behind /db,
// with Firebase-style queries, server values ({"": "timestamp"}, {"": {"increment": n}}, also
// under ".sv"), multi-path updates and compare-and-set transactions. Every committed write is
// reported to [onWrite], which the /ws subscriptions push from. Kept in memory for one run.
package com.valmerix.stub

class JsonTree {
    /** Guards every read and write; economy operations hold it across several writes. */
    val lock = Any()
    private var root: Any? = null

    /** Called under [lock] with the path of each committed write. */
    @Volatile var onWrite: ((String) -> Unit)? = null

    fun get(path: String): Any? = synchronized(lock) { copy(at(segs(path))) }

    /** Sets [value] (markers resolved; null deletes) at [path] and returns what is stored. */
    fun put(path: String, value: Any?): Any? = synchronized(lock) {
        val s = segs(path)
        write(s, resolve(value, s))
        copy(at(s))
    }

    /** Applies every relative path of [update] under [path] as one write; null deletes. */
    fun update(path: String, update: Map<String, Any?>) = synchronized(lock) {
        val base = segs(path)
        val resolved = update.map { (k, v) -> (base + segs(k)).let { it to resolve(v, it) } }
        for ((s, v) in resolved) root = setIn(root, s, normalize(v))
        for ((s, _) in resolved) onWrite?.invoke(s.joinToString("/"))
    }

    /** Writes [set] only while the stored value still equals [prev]; returns (committed, stored). */
    fun compareAndSet(path: String, set: Any?, prev: Any?): Pair<Boolean, Any?> = synchronized(lock) {
        val s = segs(path)
        if (!same(at(s), normalize(prev))) return false to copy(at(s))
        write(s, resolve(set, s))
        true to copy(at(s))
    }

    /** Numeric value at [path] (0 when missing or not a number) plus [delta], stored and returned. */
    fun add(path: String, delta: Long): Long = synchronized(lock) {
        val v = long(get(path)) + delta
        put(path, v)
        v
    }

    fun long(v: Any?): Long = when (v) { is Number -> v.toLong(); is String -> v.toLongOrNull() ?: 0L; else -> 0L }

    /**
     * The node at [path] filtered as a REST query asks: orderBy (child name raw or quoted, "$key",
     * "$value"), startAt, endAt, equalTo (JSON), limitToFirst/Last, and exclude (top-level keys).
     */
    fun query(path: String, q: Map<String, String>): Any? = synchronized(lock) {
        var v = at(segs(path))
        val bounds = listOf("startAt", "endAt", "equalTo").associateWith { k -> q[k]?.let { jsonOrText(it) } }
        if (v is Map<*, *> || v is List<*>) {
            if (listOf("orderBy", "limitToFirst", "limitToLast", "startAt", "endAt", "equalTo").any { it in q }) {
                v = ordered(v, q["orderBy"]?.removeSurrounding("\""), bounds, q["limitToFirst"]?.toIntOrNull(), q["limitToLast"]?.toIntOrNull())
            }
        }
        val ex = q["exclude"]?.split(',')?.filter { it.isNotEmpty() }.orEmpty()
        if (v is Map<*, *> && ex.isNotEmpty()) v = v.filterKeys { it !in ex }
        copy(v)
    }

    private fun ordered(node: Any?, orderBy: String?, b: Map<String, Any?>, first: Int?, last: Int?): Map<String, Any?> {
        val entries = children(node)
        val byKey = orderBy == null || orderBy == "\$key"
        fun key(e: Pair<String, Any?>): Any? = when (orderBy) {
            null, "\$key" -> e.first
            "\$value" -> e.second
            else -> segs(orderBy).fold(e.second) { n, k -> child(n, k) }
        }
        fun cmp(a: Any?, bound: Any?): Int = if (byKey) cmpKey(a.toString(), bound.toString()) else cmpValue(a, bound)
        var list = entries.sortedWith { x, y ->
            val c = if (byKey) 0 else cmpValue(key(x), key(y))
            if (c != 0) c else cmpKey(x.first, y.first)
        }.filter { e ->
            val k = key(e)
            (b["startAt"] == null || cmp(k, b["startAt"]) >= 0) &&
                (b["endAt"] == null || cmp(k, b["endAt"]) <= 0) &&
                (b["equalTo"] == null || cmp(k, b["equalTo"]) == 0)
        }
        if (first != null) list = list.take(first)
        if (last != null) list = list.takeLast(last)
        return LinkedHashMap<String, Any?>().also { m -> list.forEach { m[it.first] = it.second } }
    }

    private fun children(node: Any?): List<Pair<String, Any?>> = when (node) {
        is Map<*, *> -> node.map { (k, v) -> k.toString() to v }
        is List<*> -> node.mapIndexedNotNull { i, v -> v?.let { i.toString() to it } }
        else -> emptyList()
    }

    private fun write(s: List<String>, v: Any?) {
        root = setIn(root, s, normalize(v))
        onWrite?.invoke(s.joinToString("/"))
    }

    private fun at(s: List<String>): Any? = s.fold(root) { n, k -> child(n, k) ?: return null }

    private fun child(n: Any?, k: String): Any? = when (n) {
        is Map<*, *> -> n[k]
        is List<*> -> k.toIntOrNull()?.let { n.getOrNull(it) }
        else -> null
    }

    /** Sets [v] at [s] below [node]; maps emptied on the way are removed, as the tree keeps no empty node. */
    @Suppress("UNCHECKED_CAST")
    private fun setIn(node: Any?, s: List<String>, v: Any?): Any? {
        if (s.isEmpty()) return v
        val m: MutableMap<String, Any?> = when (node) {
            is LinkedHashMap<*, *> -> node as LinkedHashMap<String, Any?>
            is List<*> -> LinkedHashMap<String, Any?>().also { c -> node.forEachIndexed { i, x -> if (x != null) c[i.toString()] = x } }
            else -> LinkedHashMap()
        }
        val c = setIn(m[s[0]], s.drop(1), v)
        if (c == null) m.remove(s[0]) else m[s[0]] = c
        return m.ifEmpty { null }
    }

    /** Replaces each server-value marker in [v] (written at [s]) with its value. */
    private fun resolve(v: Any?, s: List<String>): Any? {
        val marker = (v as? Map<*, *>)?.takeIf { it.size == 1 }?.let { it[""] ?: it[".sv"] }
        return when {
            marker == "timestamp" -> System.currentTimeMillis()
            marker is Map<*, *> && marker["increment"] is Number -> {
                val n = marker["increment"] as Number
                when (val cur = at(s) as? Number) {
                    null -> n
                    else -> if (cur is Double || n is Double) cur.toDouble() + n.toDouble() else cur.toLong() + n.toLong()
                }
            }
            v is Map<*, *> -> LinkedHashMap<String, Any?>().also { m -> v.forEach { (k, x) -> m[k.toString()] = resolve(x, s + k.toString()) } }
            v is List<*> -> v.mapIndexed { i, x -> resolve(x, s + i.toString()) }
            else -> v
        }
    }

    /** Drops null members and empty maps, so that a stored node always has a value. */
    private fun normalize(v: Any?): Any? = when (v) {
        is Map<*, *> -> LinkedHashMap<String, Any?>().also { m -> v.forEach { (k, x) -> normalize(x)?.let { m[k.toString()] = it } } }.ifEmpty { null }
        is List<*> -> v.map { normalize(it) }.ifEmpty { null }
        is Int, is Short, is Byte -> (v as Number).toLong()
        is Float -> v.toDouble()
        else -> v
    }

    companion object {
        fun segs(path: String): List<String> = path.split('/').filter { it.isNotEmpty() }

        fun copy(v: Any?): Any? = when (v) {
            is Map<*, *> -> LinkedHashMap<String, Any?>().also { m -> v.forEach { (k, x) -> m[k.toString()] = copy(x) } }
            is List<*> -> v.mapTo(ArrayList()) { copy(it) }
            else -> v
        }

        /** Deep equality with numbers compared by value and a missing value equal to null. */
        fun same(a: Any?, b: Any?): Boolean = when {
            a is Number && b is Number -> if (a is Double || b is Double) a.toDouble() == b.toDouble() else a.toLong() == b.toLong()
            a is Map<*, *> && b is Map<*, *> -> a.size == b.size && a.all { (k, v) -> b.containsKey(k) && same(v, b[k]) }
            a is List<*> && b is List<*> -> a.size == b.size && a.indices.all { same(a[it], b[it]) }
            else -> a == b
        }

        private fun rank(v: Any?): Int = when (v) { null -> 0; false -> 1; true -> 2; is Number -> 3; is String -> 4; else -> 5 }

        /** null < false < true < numbers < strings < objects. */
        fun cmpValue(a: Any?, b: Any?): Int {
            val r = rank(a).compareTo(rank(b))
            if (r != 0) return r
            return when (a) {
                is Number -> a.toDouble().compareTo((b as Number).toDouble())
                is String -> a.compareTo(b as String)
                else -> 0
            }
        }

        /** Keys that are integers come first, in numeric order, then the others as text. */
        fun cmpKey(a: String, b: String): Int {
            val x = a.toLongOrNull(); val y = b.toLongOrNull()
            return when {
                x != null && y != null -> x.compareTo(y)
                x != null -> -1
                y != null -> 1
                else -> a.compareTo(b)
            }
        }

        fun jsonOrText(s: String): Any? = try { com.valmerix.app.rv.RvJson.parse(s) } catch (_: Exception) { s }
    }
}
