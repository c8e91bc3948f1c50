/*
 * Same match on the winning seat, used on the failed-payout path.
 */
package com.valmerix.app

internal class WinnerSeatFilter2(private val winner: Int) : (TrixTableManager.SettlementRow) -> Boolean {
  override fun invoke(it: TrixTableManager.SettlementRow): Boolean = it.seat == winner
}
