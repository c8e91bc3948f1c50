/*
 * Orders triples by where their first element appears in the given order list.
 */
package com.valmerix.app

import java.util.Comparator

internal class BuildStoreRowsOrderComparator(
    private val order: List<String>,
) : Comparator<Triple<String, String, Any>> {
                override fun compare(
                    a: Triple<String, String, Any>,
                    b: Triple<String, String, Any>,
                ): Int {
                    // Keys missing from the list get indexOf -1, coerced to 0, so they tie with
                    // the first listed key; e.g. with order [a, b], x and a both rank 0 and b
                    // ranks 1.
                    val ai = order.indexOf(a.first).coerceAtLeast(0)
                    val bi = order.indexOf(b.first).coerceAtLeast(0)
                    return compareValues(ai, bi)
                }
}
