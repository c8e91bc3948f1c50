package com.valmerix.app

// ترتيب رسائل الدردشة داخل الغرفة حسب الوقت (الأقدم أولاً)
class InlineMsgTsComparator<T> : kotlin.Comparator<T> {
    /**
     * Ascending ts, so the oldest message comes first. Elements that are not InlineMsg throw
     * ClassCastException.
     */
    override fun compare(first: T, second: T): Int = kotlin.comparisons.compareValues((first as RoomActivity.InlineMsg).ts, (second as RoomActivity.InlineMsg).ts)
}
