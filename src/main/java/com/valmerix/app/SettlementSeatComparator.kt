/*
 * Orders settlement rows by ascending seat number; rows with equal seats compare as zero.
 */
package com.valmerix.app

// ترتيب صفوف التسوية حسب المقعد.

internal class SettlementSeatComparator : Comparator<TrixTableManager.SettlementRow> {
    override fun compare(a: TrixTableManager.SettlementRow, b: TrixTableManager.SettlementRow): Int =
        compareValues(a.seat, b.seat)
}
