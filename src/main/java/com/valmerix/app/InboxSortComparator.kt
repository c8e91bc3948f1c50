package com.valmerix.app

import com.valmerix.rvdb.DataSnapshot

/**
 * معيار فرز الصندوق الوارد: الأحدث أولاً حسب `sentAt` تنازلياً.
 */
class InboxSortComparator : Comparator<DataSnapshot> {

    /**
     * Descending order: b's time is compared with a's, so newer entries come first.
     */
    override fun compare(a: DataSnapshot, b: DataSnapshot): Int {
        // A missing or non-numeric sentAt counts as 0, which sorts the entry last.
        val bSentAt = (b.child("sentAt").value as? Number)?.toLong() ?: 0L
        val aSentAt = (a.child("sentAt").value as? Number)?.toLong() ?: 0L
        return bSentAt.compareTo(aSentAt)
    }
}
