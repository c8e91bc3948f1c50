/*
 * Sorts score entries by value, highest first.
 */
package com.valmerix.app

/* ---- ترتيب تنازلي حسب القيمة ---- */
class ScoreDescComparator : java.util.Comparator<Map.Entry<Int, Int>> {
  override fun compare(a: Map.Entry<Int, Int>, b: Map.Entry<Int, Int>): Int {
    // Negating both values flips the order, so 9 sorts before 4.
    val va = -a.value; val vb = -b.value; return compareValues(va, vb)
  } }
