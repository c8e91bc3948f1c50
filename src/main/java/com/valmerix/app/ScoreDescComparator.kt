package com.valmerix.app

/* ---- ترتيب تنازلي حسب القيمة ---- */
class ScoreDescComparator<T> : java.util.Comparator<T> {
  override fun compare(a: T, b: T): Int {
    // Negating both values makes ascending compareValues sort highest first, e.g. 9 before 4.
    val va = -((a as Map.Entry<*,*>).value as Number).toInt(); val vb = -((b as Map.Entry<*,*>).value as Number).toInt(); return compareValues(va, vb)
  } }
