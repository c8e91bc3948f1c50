package com.valmerix.app

// ترتيب قائمة الرهانات حسب المقعد.

internal class BetSeatComparator<T> : Comparator<T> {
    /**
     * Elements must be non-null BetInfo, or the cast throws.
     */
    override fun compare(a: T?, b: T?): Int =
        compareValues((a as TrixTableManager.BetInfo).seat, (b as TrixTableManager.BetInfo).seat)
}
