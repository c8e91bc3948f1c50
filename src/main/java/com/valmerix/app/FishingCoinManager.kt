/*
 * Routes a player's coin reads and changes. Entry points take either a display ID, which
 * UserResolver turns into a UID, or a UID directly. Balance reads go straight to users/{uid}/coins
 * through the shared database reference. Debits and credits are sent as bet and win calls to
 * GameEconomyApi, and each outcome comes back through callbacks. An unresolved ID, a failed read
 * or a rejected move is reported as 0 or false, never as an exception.
 */
package com.valmerix.app

import android.util.Log
import com.valmerix.app.rv.GameEconomyApi
import com.valmerix.rvdb.RvDatabase

object FishingCoinManager {

    /**
     * A single reference shared by UID lookup and every direct coin read.
     */
    private val db =
        RvDatabase.instance.reference

    private fun findUserUid(
        displayId: String,
        result: (String?) -> Unit
    ) {
        // The lookup passes null when no user has this display ID; the result is logged before it
        // is forwarded.
        UserResolver.findUidByDisplayId(db, displayId) { uid ->
            logCoin("FIND-UID displayId=$displayId -> uid=$uid")
            result(uid)
        }
    }

    /**
     * Debug trace of coin reads and writes, prefixed with a timestamp.
     */
    private fun logCoin(msg: String) {
        // A millisecond timestamp lets interleaved asynchronous reads and writes be put back in
        // order in the log.
        Log.d("COIN_TRACE", "${System.currentTimeMillis()} | $msg")
    }

    /* ---------------- MIN BALANCE ---------------- */

    const val MIN_BALANCE = 4_500_000L

    /**
     * Resolves the user-visible display ID to a UID and reads its coins.
     * Reports 0 when the UID is unknown or the read fails.
     */
    fun getCoins(
        displayId: String,
        callback: (Long) -> Unit
    ) {
        findUserUid(displayId) { uid ->
            if (uid == null) {
                // A caller cannot tell this 0 from a real zero balance.
                callback(0L)
                return@findUserUid
            }
            logCoin("RESOLVE displayId=$displayId -> uid=$uid")
            db.child("users")
                .child(uid)
                .child("coins")
                .get()
                .addOnSuccessListener { snap ->
                    val coins =
                        snap.getValue(Long::class.java) ?: 0L
                    // A missing coins node reads as null and becomes 0 here.
                    logCoin("READ users/$uid/coins = $coins")
                    callback(coins)
                }
                .addOnFailureListener {
                    // A failed read is reported as 0, just like a missing node.
                    callback(0L)
                }
        }
    }

    /* ---------------- UID HELPERS ---------------- */

    /**
     * Reads users/{uid}/coins directly; reports 0 when missing or on failure.
     */
    fun getCoinsByUid(uid: String, callback: (Long) -> Unit) {
        logCoin("READ users/$uid/coins (getCoinsByUid)")
        db.child("users")
            .child(uid)
            .child("coins")
            .get()
            .addOnSuccessListener { snap ->
                val coins = snap.getValue(Long::class.java) ?: 0L
                logCoin("READ-DONE users/$uid/coins = $coins")
                callback(coins)
            }
            .addOnFailureListener { callback(0L) }
    }

    /**
     * Debits gunPower from the player behind displayId. The callback gets false when the ID does
     * not resolve; otherwise it gets shootByUid's outcome.
     */
    fun shoot(
        displayId: String,
        gunPower: Long,
        callback: (Boolean) -> Unit
    ) {
        findUserUid(displayId) { uid ->
            if (uid == null) {
                callback(false)
                return@findUserUid
            }
            shootByUid(uid, gunPower, callback)
        }
    }

    /**
     * Places a "game" bet of gunPower and reports only res.committed. The duplicate flag, the new
     * balance and the bank value are only logged.
     */
    fun shootByUid(
        uid: String,
        gunPower: Long,
        callback: (Boolean) -> Unit
    ) {
        // Zero or negative power is rejected here without a server call.
        if (gunPower <= 0L) {
            callback(false)
            return
        }
        logCoin("BET-SERVER users/$uid/coins -$gunPower")
        GameEconomyApi.bet(uid, null, gunPower, "game") { res ->
            logCoin("BET-SERVER-DONE users/$uid/coins -$gunPower committed=${res.committed} duplicate=${res.duplicate} newBalance=${res.coinsAfter} bank=${res.bankAfter} reason=${res.reason}")
            callback(res.committed)
        }
    }

    /**
     * Resolves the display ID to a UID and credits the win through it.
     */
    fun addWin(
        displayId: String,
        winAmount: Long,
        onSuccess: () -> Unit = {},
        onFailure: () -> Unit = {}
    ) {
        logCoin("ADD-WIN displayId=$displayId +$winAmount (resolve uid)")
        findUserUid(displayId) { uid ->
            if (uid == null) {
                // An unresolved display ID fails the win without contacting the server.
                logCoin("ADD-WIN displayId=$displayId uid not found")
                onFailure()
                return@findUserUid
            }
            addWinByUid(uid, winAmount, onSuccess, onFailure)
        }
    }

    /**
     * Credits a win through the server economy API.
     * Non-positive amounts succeed without a server call.
     */
    fun addWinByUid(
        uid: String,
        winAmount: Long,
        onSuccess: () -> Unit = {},
        onFailure: () -> Unit = {}
    ) {
        // A zero or negative win counts as a success and leaves the balance untouched, so a
        // winAmount of 0 calls onSuccess at once.
        if (winAmount <= 0L) { onSuccess(); return }
        logCoin("WIN-SERVER users/$uid/coins +$winAmount")
        GameEconomyApi.win(uid, null, winAmount, "game") { res ->
            if (res.committed) {
                logCoin("WIN-SERVER-DONE users/$uid/coins +$winAmount committed=true duplicate=${res.duplicate} newBalance=${res.coinsAfter} bank=${res.bankAfter}")
                onSuccess()
            } else {
                logCoin("WIN-SERVER-FAIL users/$uid/coins +$winAmount reason=${res.reason}")
                onFailure()
            }
        }
    }

    /* ---------------- SIGNED ADJUSTMENT (Trix) ---------------- */

    /**
     * Signed coin adjustment for the "trix" game.
     * A negative delta is placed as a bet, a positive one as a win;
     * a zero delta succeeds at once without a server call.
     */
    fun adjustCoinsByDisplay(
        displayId: String,
        delta: Long,
        onResult: (success: Boolean, previous: Long, newBalance: Long) -> Unit
    ) {
        // No balance is read here, so both previous and new are reported as 0.
        if (delta == 0L) {
            onResult(true, 0L, 0L)
            return
        }
        findUserUid(displayId) { uid ->
            if (uid == null) { onResult(false, 0L, 0L); return@findUserUid }
            val callback: (GameEconomyApi.Move) -> Unit = { res ->
                if (res.committed) {
                    // Missing before or after values in the server reply default to 0.
                    val prev = res.coinsBefore ?: 0L
                    val newBal = res.coinsAfter ?: 0L
                    logCoin("ADJUST-SERVER users/$uid/coins $delta committed=true previous=$prev newBalance=$newBal bank=${res.bankAfter}")
                    onResult(true, prev, newBal)
                } else {
                    logCoin("ADJUST-SERVER users/$uid/coins $delta committed=false reason=${res.reason}")
                    // On a rejected move the balances are zeroed and the reason is only logged.
                    onResult(false, 0L, 0L)
                }
            }
            // The sign picks the call: a delta of -500 places a bet of 500, and a delta of 200
            // credits a win of 200, both tagged "trix".
            if (delta < 0L) {
                GameEconomyApi.bet(uid, null, -delta, "trix", callback)
            } else {
                GameEconomyApi.win(uid, null, delta, "trix", callback)
            }
        }
    }
}
