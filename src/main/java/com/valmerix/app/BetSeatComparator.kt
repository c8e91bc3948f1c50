package com.valmerix.app

// ترتيب قائمة الرهانات حسب المقعد.

internal class BetSeatComparator : Comparator<TrixTableManager.BetInfo> {
    override fun compare(a: TrixTableManager.BetInfo, b: TrixTableManager.BetInfo): Int =
        compareValues(a.seat, b.seat)
}
