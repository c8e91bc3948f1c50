package com.valmerix.app

// ترتيب صفوف التسوية حسب المقعد.

internal class SettlementSeatComparator<T> : Comparator<T> {
    /**
     * Elements must be non-null SettlementRow, or the cast throws.
     */
    override fun compare(a: T?, b: T?): Int =
        compareValues((a as TrixTableManager.SettlementRow).seat, (b as TrixTableManager.SettlementRow).seat)
}
