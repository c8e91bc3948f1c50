package com.valmerix.app

import android.util.Log
import com.valmerix.rvdb.DatabaseReference
import com.valmerix.rvdb.RvDatabase

object GameBankManager {

    /**
     * winFactor measures the balance above this floor as a fraction of the floor; at or below it
     * the factor is 0.
     */
    const val BANK_MIN    = 4500000L
    const val BANK_TARGET = 5000000L
    // This manager never writes gameBank/balance; it only reads it.
    private val db            = RvDatabase.getInstance().reference
    private val bankRef       = db.child("gameBank").child("balance")

    // ── Logging (essential) ────────────────────────────────────────────
    private fun logBank(msg: String) {
        Log.d("COIN_TRACE", "${System.currentTimeMillis()} | $msg")
    }

    /** Read-only: current game bank balance (0 when missing or on failure). */
    fun getBalance(callback: (Long) -> Unit) {
        bankRef.get()
            .addOnSuccessListener { snap ->
                val b = snap.getValue(Long::class.java) ?: 0L
                logBank("READ-BANK gameBank/balance = $b")
                callback(b)
            }
            .addOnFailureListener { callback(0L) }
    }

    /**
     * The factor is 0 at or below BANK_MIN, and also when the read fails. Example: balance
     * 5,000,000 → 500,000 / 4,500,000 ≈ 0.111.
     */
    fun winFactor(callback: (Float) -> Unit) = getBalance { b ->
        callback(((b - BANK_MIN).toFloat().coerceAtLeast(0f) / BANK_MIN))
    }

    /**
     * The bet is already applied server-side; nothing is written here and
     * the callback always receives true.
     */
    fun placeBet(amount: Long, callback: (Boolean) -> Unit) {
        logBank("PLACE-BET-SKIP gameBank/balance +$amount (already applied server-side)")
        callback(true)
    }

    /**
     * Pay a winner by uid through FishingCoinManager.addWinByUid.
     * Non-positive amounts are rejected with callback(false).
     */
    fun payWinFromBank(uid: String, amount: Long, callback: (Boolean) -> Unit = {}) {
        // Logged before the amount check, so rejected payouts also appear in the trace.
        logBank("PAY-FROM-BANK uid=$uid amount=$amount (server)")
        // Non-positive amounts never reach FishingCoinManager.
        if (amount <= 0) { callback(false); return }
        FishingCoinManager.addWinByUid(uid, amount,
            { logBank("PAY-FROM-BANK uid=$uid amount=$amount -> callback(true)"); callback(true) },
            { callback(false) }
        )
    }

    /**
     * displayId-keyed variant: pays the winner through FishingCoinManager.addWin.
     * Non-positive amounts are rejected with callback(false).
     */
    fun payWinFromBankByDisplay(displayId: String, amount: Long, callback: (Boolean) -> Unit = {}) {
        logBank("PAY-FROM-BANK displayId=$displayId amount=$amount (server)")
        if (amount <= 0) { callback(false); return }
        FishingCoinManager.addWin(displayId, amount,
            { logBank("PAY-FROM-BANK displayId=$displayId amount=$amount -> callback(true)"); callback(true) },
            { callback(false) }
        )
    }

    fun getSoftMin(): Long = BANK_MIN
}
