/*
 * Gives a read and write view of one path in a snapshot value. All child views share the same base
 * and the same map of pending writes, which is keyed by slash-joined path, so a write made through
 * any child lands in that one map. A read first looks up its own exact path in the map and
 * otherwise walks the base. This means a write to a parent is not seen when reading a child.
 * finalValue replays every write onto RvJson.deepCopy of the base, shallowest first, and commit
 * records the current value when nothing has been written yet.
 */
package com.valmerix.rvdb

import com.valmerix.app.rv.RvJson

class MutableData(private val base: Any?, private val segs: List<String>, private val ops: MutableMap<String, Any?>) {
    constructor(base: Any?) : this(base, emptyList(), linkedMapOf())

    val key: String? get() = segs.lastOrNull()
    val path: String get() = segs.joinToString("/")

    var value: Any?
        get() { return if (ops.containsKey(path)) ops[path] else navigate(base, segs) }
        set(v) { ops[path] = v }
    fun setPriority(p: Any?) {}

    fun child(rel: String): MutableData {
        // Empty pieces are dropped, so "a//b/" adds only the segments a and b.
        val s = segs.toMutableList(); rel.split("/").filter { it.isNotEmpty() }.forEach { s.add(it) }
        return MutableData(base, s, ops)
    }

    /**
     * Each child reads its own path, so it sees only a write made at exactly that path, or else
     * the base; list children get the keys "0", "1" and so on.
     */
    fun getChildren(): Iterable<MutableData> = when (val v = value) {
        is Map<*, *> -> v.keys.map { k -> MutableData(base, segs + k.toString(), ops) }
        is List<*>   -> v.indices.map { i -> MutableData(base, segs + i.toString(), ops) }
        else -> emptyList()
    }

    fun hasChildren(): Boolean = when (val v = value) { is Map<*, *> -> v.isNotEmpty(); is List<*> -> v.isNotEmpty(); else -> false }
    /**
     * This looks only at the base and ignores pending writes.
     */
    fun hasChild(rel: String): Boolean = navigate(base, segs + rel.split("/").filter { it.isNotEmpty() }) != null
    val childrenCount: Long get() = when (val v = value) { is Map<*, *> -> v.size.toLong(); is List<*> -> v.size.toLong(); else -> 0L }
    fun <T> getValue(t: Class<T>): T? = RvCast.to(value, t)
    @JvmName("readValue") fun getValue(): Any? = value
    @JvmName("writeValue") fun setValue(v: Any?) { value = v }

    /**
     * With no pending write, this stores the current value at this path so finalValue returns it;
     * if any write exists, ops is left as it is.
     */
    internal fun commit() { if (ops.isEmpty()) ops[path] = value }
    internal val hasPending: Boolean get() = ops.isNotEmpty()
    internal fun finalValue(): Any? = applyOps(RvJson.deepCopy(base), ops)

    private fun navigate(from: Any?, path: List<String>): Any? {
        var cur: Any? = from
        for (s in path) { if (s.isEmpty()) continue
            // A list segment must parse to an index in range: "2" on a three-item list gives its
            // last item, while "x" or "5" gives null.
            cur = when (val c = cur) { is Map<*, *> -> c[s]; is List<*> -> (s.toIntOrNull()?.let { c.getOrNull(it) }); else -> null }
            if (cur == null) return null
        }
        return cur
    }
    private fun applyOps(start: Any?, ops: Map<String, Any?>): Any? {
        var root = start
        // Shallowest paths first
        for ((p, v) in ops.entries.sortedBy { it.key.count { c -> c == '/' } }) {
            // An empty path replaces the whole root; deeper writes, sorted after it, then build on
            // that new root.
            if (p.isEmpty()) { root = v; continue }
            val seg = p.split("/").filter { it.isNotEmpty() }
            // The maps along the path are rebuilt as copies, turning lists into index-keyed maps
            // and scalars into empty maps: writing "a/b"=1 over {a:5} gives {a:{b:1}}.
            val mr = mapCopy(root)
            var node = mr
            for (i in 0 until seg.size - 1) {
                val cm = mapCopy(node[seg[i]])
                node[seg[i]] = cm; node = cm
            }
            node[seg[seg.size - 1]] = v; root = mr
        }
        return root
    }
    // A copy of a map, or of a list with its elements under their indexes; a scalar gives an empty
    // map. Keys become strings.
    private fun mapCopy(x: Any?): LinkedHashMap<String, Any?> = LinkedHashMap<String, Any?>().also { out ->
        when (x) { is Map<*, *> -> x.forEach { (k, v) -> out[k.toString()] = v }; is List<*> -> x.forEachIndexed { i, v -> out[i.toString()] = v } }
    }
}
