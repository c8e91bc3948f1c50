/*
 * Wraps a read-only value tree of maps, lists and primitives together with its database reference.
 * Path lookups, child iteration and counts walk maps by key and lists by numeric index, building
 * child snapshots whose reference and key follow the path.
 */
package com.valmerix.rvdb

/**
 * Everything is dynamic \u2014 .value
 * is a plain Any? tree of Map<String, Any?> / List<Any?> / primitives.
 */
class DataSnapshot internal constructor(
    private val data: Any?,
    val reference: DatabaseReference,
    @get:JvmName("key") val key: String?,
    private val priority: Any? = null
) {
    fun exists(): Boolean = data != null
    fun child(rel: String): DataSnapshot {
        // Empty segments are dropped, so "/a//b/" walks a, then b.
        val parts = rel.split("/").filter { it.isNotEmpty() }
        var cur: Any? = data
        for (p in parts) {
            cur = when (cur) {
                is Map<*, *> -> cur[p]
                is List<*> -> {
                    val list: List<*> = cur
                    // A non-numeric or out-of-range segment yields null, as does any primitive
                    // reached partway along the path.
                    p.toIntOrNull()?.let { list.getOrNull(it) }
                }
                else -> null
            }
            // A missing path still yields a snapshot at the requested reference and key, but
            // exists() returns false for it.
            if (cur == null) return empty(reference.child(rel), lastSeg(rel))
        }
        return DataSnapshot(cur, reference.child(rel), lastSeg(rel))
    }
    fun getChildren(): Iterable<DataSnapshot> = when (val d = data) {
        is Map<*, *> -> d.entries.map { (k, v) ->
            DataSnapshot(v, reference.child(k.toString()), k.toString())
        }
        is List<*> -> d.mapIndexed { i, v -> DataSnapshot(v, reference.child(i.toString()), i.toString()) }
        else -> emptyList()
    }
    /**
     * Primitives and null count as zero children.
     */
    val childrenCount: Long get() = when (val d = data) {
        is Map<*, *> -> d.size.toLong()
        is List<*> -> d.size.toLong()
        else -> 0L
    }
    fun hasChildren(): Boolean = when (val d = data) {
        is Map<*, *> -> d.isNotEmpty()
        is List<*> -> d.isNotEmpty()
        else -> false
    }
    fun hasChild(rel: String): Boolean = child(rel).exists()
    @Suppress("UNCHECKED_CAST")
    fun <T> getValue(t: Class<T>): T? = RvCast.to(data, t)

    fun getValue(): Any? = data
    val value: Any? @JvmName("value") get() = data
    val children: Iterable<DataSnapshot> @JvmName("children") get() = getChildren()
    val ref: DatabaseReference @JvmName("ref") get() = reference
    fun getRef(): DatabaseReference = reference
    fun getKey(): String? = key

    override fun toString(): String = "DataSnapshot(key=$key, value=$data)"

    companion object {
        fun empty(ref: DatabaseReference, key: String?) = DataSnapshot(null, ref, key)
        /**
         * For "users/42/" this gives "42"; a path with no non-empty segment gives null.
         */
        internal fun lastSeg(rel: String): String? =
            rel.split("/").lastOrNull { it.isNotEmpty() }
    }
}
