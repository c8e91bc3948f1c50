/*
 * Builds an instance through the target class's no-argument constructor. Then, for each map entry,
 * it looks for a field of that name on the class or any superclass, coerces the value to the
 * field's type and sets it.
 */
package com.valmerix.rvdb

import java.lang.reflect.Field

/** Minimal reflection mapping of a JSON map onto an object with a no-arg constructor and fields;
 *  primitives are coerced, lists/maps kept raw, nested objects recurse, unknown keys ignored. */
object Pojo {
    fun <T> fromJson(v: Any?, t: Class<T>): T? {
        if (v == null) return null
        val inst = t.getDeclaredConstructor().newInstance()
        // The instance is built before this check, so a non-map value is still cast directly to
        // the target type, and a class without a no-arg constructor fails even for scalars.
        val map = v as? Map<*, *> ?: return t.cast(v)
        for ((k, value) in map) {
            val name = k.toString()
            var f: Field? = null
            var c: Class<*>? = t
            while (c != null && f == null) { try { f = c.getDeclaredField(name) } catch (e: Exception) { c = c.superclass } }
            val ff = f ?: continue
            ff.isAccessible = true
            // A null result from coerce leaves the field at its constructor default.
            val coerced = coerce(value, ff.type) ?: continue
            try { ff.set(inst, coerced) } catch (e: Exception) { /* skip incompatible */ }
        }
        return inst
    }

    private fun coerce(v: Any?, type: Class<*>): Any? {
        if (type == String::class.java) return v?.toString()
        if (type == Long::class.javaPrimitiveType || type == Long::class.javaObjectType) return RvCast.exactLong(v)
        if (type == Int::class.javaPrimitiveType || type == Int::class.javaObjectType) return RvCast.exactLong(v)?.toInt()
        if (type == Double::class.javaPrimitiveType || type == Double::class.javaObjectType) return RvCast.num(v)
        if (type == Float::class.javaPrimitiveType || type == Float::class.javaObjectType) return RvCast.num(v).toFloat()
        // Only primitive boolean is converted here: true, or the string "true", gives true, and
        // anything else gives false.
        if (type == Boolean::class.javaPrimitiveType) return if (v is Boolean) v else v?.toString() == "true"
        if (type == Map::class.java || type == List::class.java || type.isInstance(v)) return v
        // Any other type is built recursively from the value, and any exception yields null, so
        // the field is skipped.
        @Suppress("UNCHECKED_CAST")
        return try { fromJson(v, type as Class<Any?>) } catch (e: Exception) { null }
    }
}
