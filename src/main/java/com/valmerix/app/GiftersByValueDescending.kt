/*
 * Puts map entries with larger Long values first by passing b before a, so 500 sorts before 20.
 */
package com.valmerix.app

import kotlin.comparisons.compareValues

// Sort entries by value desc.
class GiftersByValueDescending : Comparator<Map.Entry<*, Long>> {
    override fun compare(a: Map.Entry<*, Long>, b: Map.Entry<*, Long>): Int =
        compareValues(b.value, a.value)
}
