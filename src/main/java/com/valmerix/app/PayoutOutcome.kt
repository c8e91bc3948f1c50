/*
 * Records the bank payout result for the winning seat as a settlement row, saves the state and
 * notifies the listener.
 */
package com.valmerix.app

internal class PayoutOutcome(
  private val prevBeforeWin: Long,
  private val pool: Long,
  private val winner: Int,
  private val seat: TrixTableManager.Seat,
  private val rows: ArrayList<TrixTableManager.SettlementRow>,
  private val manager: TrixTableManager,
) : (Boolean) -> Unit {
  override fun invoke(ok: Boolean) {
    if (ok) {
      // Balance 500 plus pool 200 gives a new bank of 700.
      val newBank = prevBeforeWin + pool
      val row = TrixTableManager.SettlementRow(winner, seat.displayId, seat.name, true, pool, prevBeforeWin, newBank, true)
      // Removing the winner's earlier row first keeps one row per seat.
      rows.removeAll(WinnerSeatFilter(winner)); rows.add(row)
      manager.state.settlement = rows; manager.writeState()
      manager.listener.onPayout("🏆 " + seat.name + " ربح " + pool + " 🪙 (من رهانات اللاعبين)!")
    } else {
      // On failure the row pays 0 and keeps the balance unchanged.
      rows.removeAll(WinnerSeatFilter2(winner))
      rows.add(TrixTableManager.SettlementRow(winner, seat.displayId, seat.name, true, 0L, prevBeforeWin, prevBeforeWin, false))
      manager.state.settlement = rows; manager.writeState()
      manager.listener.onPayout("⚠️ فشلت عملية صرف الجائزة — الرصيد لم يتغير")
    }
  }
}
