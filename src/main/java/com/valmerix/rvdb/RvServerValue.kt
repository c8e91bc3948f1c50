package com.valmerix.rvdb

// A server-side value marker (timestamp/increment). Kept as a data carrier so the
// caller can pass it into set/update payloads.
class RvServerValue(val kind: String, val n: Long? = null, val d: Double? = null) {
    fun toJson(): Any = when (kind) {
        "timestamp" -> mapOf("" to "timestamp")
        "increment" -> mapOf("" to mapOf("increment" to (n ?: d!!)))
        else -> mapOf("" to kind)
    }

    companion object {
        // Resolve a payload for JSON encoding: replace RvServerValue markers with
        // their wire form and coerce Float, Short and Byte values to Long.
        fun encode(v: Any?): Any? = when (v) {
            is RvServerValue -> v.toJson()
            is Map<*, *> -> LinkedHashMap<String, Any?>(v.size).also { out ->
                v.forEach { (k, x) -> out[k.toString()] = encode(x) }
            }
            is List<*> -> v.map { encode(it) }
            is Float -> v.toLong()          // pin floats to whole-long on write
            is Short, is Byte -> v.toString().toLong()
            else -> v
        }
    }
}
