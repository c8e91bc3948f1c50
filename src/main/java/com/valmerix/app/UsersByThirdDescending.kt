/*
 * Orders triples by their third string, highest first, so "b" sorts before "a".
 */
package com.valmerix.app

import kotlin.comparisons.compareValues

class UsersByThirdDescending : Comparator<Triple<String, String, String>> {
    override fun compare(a: Triple<String, String, String>, b: Triple<String, String, String>): Int {
        return compareValues(b.third, a.third)
    }
}
