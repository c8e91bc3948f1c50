/*
 * Turns JSON text into maps, lists, strings, numbers, booleans and null, and turns such values,
 * plus arrays, enums and plain objects, back into text. parse hands the text to a Parser whose
 * single index moves forward as each method consumes one value. stringify recurses through write,
 * which picks a branch by the value's type. deepCopy copies the maps and lists of a parsed tree,
 * so editing the copy leaves the source unchanged.
 */
package com.valmerix.app.rv

/**
 * JSON for the data layer: objects parse to LinkedHashMap (order kept), arrays to ArrayList,
 * integers to Long, other numbers to Double. [stringify] is deterministic, so equal values give
 * equal text.
 */
object RvJson {

    fun parse(text: String): Any? {
        val p = Parser(text)
        p.ws()
        val v = p.value()
        p.ws()
        // Whitespace is skipped around the value, but anything else after it fails: "1 2" throws
        // at index 2.
        if (p.i < text.length) throw IllegalArgumentException("trailing characters at ${p.i}")
        return v
    }

    fun stringify(value: Any?): String = StringBuilder().also { write(it, value) }.toString()

    /** Recursive copy of Map/List trees into mutable ones; other values are shared. */
    fun deepCopy(value: Any?): Any? = when (value) {
        is Map<*, *> -> LinkedHashMap<String, Any?>().also { m -> value.forEach { (k, v) -> m[k.toString()] = deepCopy(v) } }
        is List<*> -> value.mapTo(ArrayList()) { deepCopy(it) }
        else -> value
    }

    /**
     * Double and Float are tested before the general Number branch, which writes other numbers
     * such as Int and Long through toLong. A value matching no branch is written as the map of its
     * fields.
     */
    private fun write(sb: StringBuilder, v: Any?) {
        when (v) {
            null -> sb.append("null")
            is String -> quote(sb, v)
            is Boolean -> sb.append(v)
            is Double, is Float -> {
                val d = (v as Number).toDouble()
                when {
                    d.isNaN() || d.isInfinite() -> sb.append("null")
                    // A whole double below 1e15 in size is written without a fraction, so 3.0
                    // gives 3. A value such as 2.5, or 1e15 itself, keeps Double's own text, 2.5
                    // and 1.0E15. NaN and the infinities have no JSON form and become null.
                    d == Math.rint(d) && Math.abs(d) < 1e15 -> sb.append(d.toLong())
                    else -> sb.append(d)
                }
            }
            is Number -> sb.append(v.toLong())
            is Map<*, *> -> {
                sb.append('{')
                var first = true
                for ((k, x) in v) {
                    if (!first) sb.append(',')
                    first = false
                    quote(sb, k.toString()); sb.append(':'); write(sb, x)
                }
                sb.append('}')
            }
            is Iterable<*> -> list(sb, v)
            is Array<*> -> list(sb, v.asList())
            is Char, is Enum<*> -> quote(sb, v.toString())
            else -> write(sb, fields(v))
        }
    }

    private fun list(sb: StringBuilder, v: Iterable<*>) {
        sb.append('[')
        var first = true
        for (x in v) {
            if (!first) sb.append(',')
            first = false
            write(sb, x)
        }
        sb.append(']')
    }

    /** A plain object is written as the map of its instance fields, as [com.valmerix.rvdb.Pojo] reads them back. */
    private fun fields(o: Any): Map<String, Any?> {
        // The walk starts at the runtime class and climbs the superclasses. The containsKey check
        // keeps a subclass field over a superclass field of the same name, and isAccessible lets
        // private backing fields be read.
        val out = LinkedHashMap<String, Any?>()
        var c: Class<*>? = o.javaClass
        while (c != null && c != Any::class.java) {
            for (f in c.declaredFields) {
                val mod = f.modifiers
                if (java.lang.reflect.Modifier.isStatic(mod) || java.lang.reflect.Modifier.isTransient(mod) || f.isSynthetic) continue
                if (out.containsKey(f.name)) continue
                f.isAccessible = true
                out[f.name] = f.get(o)
            }
            c = c.superclass
        }
        return out
    }

    /**
     * Quotes and backslashes are escaped, and the five named control characters use their short
     * escapes. Any other character below a space gets a four-digit hex escape, so 0x01 becomes
     * backslash, u, 0001. Every other character, non-ASCII included, is copied unchanged.
     */
    private fun quote(sb: StringBuilder, s: String) {
        sb.append('"')
        for (ch in s) {
            when (ch) {
                '"' -> sb.append("\\\"")
                '\\' -> sb.append("\\\\")
                '\n' -> sb.append("\\n")
                '\r' -> sb.append("\\r")
                '\t' -> sb.append("\\t")
                '\b' -> sb.append("\\b")
                '\u000C' -> sb.append("\\f")
                else -> if (ch < ' ') sb.append(String.format("\\u%04x", ch.code)) else sb.append(ch)
            }
        }
        sb.append('"')
    }

    /**
     * Holds the text and the index i of the next unread character. Each method expects i at the
     * start of its token and returns with i just past it.
     */
    private class Parser(val s: String) {
        var i = 0

        fun ws() { while (i < s.length && s[i].isWhitespace()) i++ }

        fun fail(what: String): Nothing = throw IllegalArgumentException("$what at $i")

        fun value(): Any? {
            if (i >= s.length) fail("unexpected end")
            return when (val c = s[i]) {
                '{' -> obj()
                '[' -> arr()
                '"' -> str()
                't' -> word("true", true)
                'f' -> word("false", false)
                'n' -> word("null", null)
                else -> if (c == '-' || c.isDigit()) num() else fail("unexpected '$c'")
            }
        }

        fun word(w: String, v: Any?): Any? {
            // Only the literal's own characters are checked. "trueX" yields true here, and the X
            // then fails in the caller.
            if (!s.startsWith(w, i)) fail("bad literal")
            i += w.length
            return v
        }

        fun obj(): Map<String, Any?> {
            val m = LinkedHashMap<String, Any?>()
            i++; ws()
            // An empty object returns at once. After a comma the loop requires another key, so a
            // trailing comma, as in {"a":1,}, fails with expected key.
            if (i < s.length && s[i] == '}') { i++; return m }
            while (true) {
                ws()
                if (i >= s.length || s[i] != '"') fail("expected key")
                val k = str()
                ws()
                if (i >= s.length || s[i] != ':') fail("expected ':'")
                i++; ws()
                m[k] = value()
                ws()
                if (i >= s.length) fail("unterminated object")
                // s[i++] consumes the separator. On any other character, i is stepped back so that
                // the error reports that character's position.
                when (s[i++]) {
                    ',' -> continue
                    '}' -> return m
                    else -> { i--; fail("expected ',' or '}'") }
                }
            }
        }

        fun arr(): List<Any?> {
            val l = ArrayList<Any?>()
            i++; ws()
            if (i < s.length && s[i] == ']') { i++; return l }
            while (true) {
                ws()
                l.add(value())
                ws()
                if (i >= s.length) fail("unterminated array")
                when (s[i++]) {
                    ',' -> continue
                    ']' -> return l
                    else -> { i--; fail("expected ',' or ']'") }
                }
            }
        }

        fun str(): String {
            val sb = StringBuilder()
            i++
            while (true) {
                if (i >= s.length) fail("unterminated string")
                val c = s[i++]
                when (c) {
                    '"' -> return sb.toString()
                    '\\' -> {
                        if (i >= s.length) fail("bad escape")
                        when (val e = s[i++]) {
                            '"', '\\', '/' -> sb.append(e)
                            'n' -> sb.append('\n')
                            'r' -> sb.append('\r')
                            't' -> sb.append('\t')
                            'b' -> sb.append('\b')
                            'f' -> sb.append('\u000C')
                            'u' -> {
                                if (i + 4 > s.length) fail("bad unicode escape")
                                // Exactly four characters are read as hex. A non-hex digit makes
                                // toInt throw NumberFormatException, which is an
                                // IllegalArgumentException like the other parse errors. Each
                                // escape gives one char, so a surrogate pair written as two
                                // escapes joins into one character.
                                sb.append(s.substring(i, i + 4).toInt(16).toChar()); i += 4
                            }
                            else -> fail("bad escape")
                        }
                    }
                    else -> sb.append(c)
                }
            }
        }

        fun num(): Any {
            val start = i
            if (s[i] == '-') i++
            while (i < s.length && s[i].isDigit()) i++
            var integral = true
            if (i < s.length && s[i] == '.') { integral = false; i++; while (i < s.length && s[i].isDigit()) i++ }
            // A fraction or an exponent marks the number as non-integral, so "2e3" becomes the
            // Double 2000.0, not a Long.
            if (i < s.length && (s[i] == 'e' || s[i] == 'E')) {
                integral = false; i++
                if (i < s.length && (s[i] == '+' || s[i] == '-')) i++
                while (i < s.length && s[i].isDigit()) i++
            }
            val t = s.substring(start, i)
            if (t == "-" || t.isEmpty()) fail("bad number")
            // Integral text that overflows Long falls back to Double, so "99999999999999999999"
            // becomes 1.0E20, while "12" stays the Long 12.
            return if (integral) t.toLongOrNull() ?: t.toDouble() else t.toDouble()
        }
    }
}
