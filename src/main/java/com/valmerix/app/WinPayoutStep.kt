/*
 * Receives the winner's balance before the win and requests the pool payout for the seat.
 */
package com.valmerix.app

internal class WinPayoutStep(private val seat: TrixTableManager.Seat, private val pool: Long, private val winner: Int, private val rows: ArrayList<TrixTableManager.SettlementRow>, private val manager: TrixTableManager) : (Long) -> Unit {
  override fun invoke(prevBeforeWin: Long) {
    // Pays to the seat's displayId; PayoutOutcome then records success or failure with that
    // balance.
    GameBankManager.payWinFromBankByDisplay(seat.displayId, pool, PayoutOutcome(prevBeforeWin, pool, winner, seat, rows, manager))
  }
}
