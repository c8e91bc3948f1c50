/*
 * Converts a loosely typed value to a requested class: numeric, text and boolean targets are
 * coerced, values that are already instances pass through, and anything else goes to
 * Pojo.fromJson.
 */
package com.valmerix.rvdb

// Best-effort mapping of a JSON-ish value to a target class.
object RvCast {
    fun <T> to(v: Any?, t: Class<T>): T? {
        if (v == null) return null
        val cast = when {
            // Long targets use exactLong, so text such as "1.5" or a Boolean gives null rather
            // than 0.
            t == java.lang.Long.TYPE || t == java.lang.Long::class.java -> exactLong(v)
            // Int, Double and Float targets go through num, so unparsable text becomes 0, and an
            // Int target truncates 3.9 to 3.
            t == java.lang.Integer.TYPE || t == java.lang.Integer::class.java -> num(v).toInt()
            t == java.lang.Double.TYPE || t == java.lang.Double::class.java -> num(v)
            t == java.lang.Float.TYPE || t == java.lang.Float::class.java -> num(v).toFloat()
            t == java.lang.String::class.java || t == String::class.java -> v.toString()
            // Only a Boolean true, or a value whose text is exactly "true", yields true. For
            // example, "TRUE" gives false.
            t == java.lang.Boolean.TYPE || t == java.lang.Boolean::class.java -> v is Boolean && v || "true" == v.toString()
            t.isInstance(v) -> v
            else -> Pojo.fromJson(v, t)
        }
        @Suppress("UNCHECKED_CAST")
        return cast as T?
    }

    fun num(v: Any?): Double = when (v) {
        is Number -> v.toDouble()
        is String -> v.toDoubleOrNull() ?: 0.0
        else -> 0.0
    }

    fun exactLong(v: Any?): Long? = when (v) {
        is Long -> v
        is Number -> v.toLong()
        is String -> v.toLongOrNull()
        else -> null
    }
}
