/*
 * Matches settlement rows for the winning seat, so they can be removed.
 */
package com.valmerix.app

internal class WinnerSeatFilter(private val winner: Int) : (TrixTableManager.SettlementRow) -> Boolean {
  override fun invoke(it: TrixTableManager.SettlementRow): Boolean = it.seat == winner
}
