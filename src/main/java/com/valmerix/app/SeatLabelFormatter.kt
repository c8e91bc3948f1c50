/*
 * Labels a seat: a blank marker when unoccupied, otherwise a computer or person marker plus the
 * name.
 */
package com.valmerix.app

internal object SeatLabelFormatter : (TrixTableManager.Seat) -> CharSequence { override fun invoke(s: TrixTableManager.Seat) =
    if (s.displayId.isEmpty()) "⬜" else (if (s.computer) "🤖 " else "👤 ") + s.name }
