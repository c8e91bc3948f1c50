package com.valmerix.app

import com.valmerix.app.gifts.GiftSender
import com.valmerix.rvdb.DataSnapshot
import com.valmerix.rvdb.DatabaseError
import com.valmerix.rvdb.MutableData
import com.valmerix.rvdb.RvDatabase
import com.valmerix.rvdb.ServerValue
import com.valmerix.rvdb.Transaction
import kotlin.random.Random

/**
 * Reward pool logic for lucky gifts.
 *
 * RULES:
 *  1. The stake is deducted from the spinner's coins.
 *  2. 10% of the stake is split evenly between the receivers; the rest goes INTO the pool.
 *  3. Spinner can win ONLY when the pool is above 4,500,000 AND the win-chance roll hits.
 *     payout = min(stake × multiplier, pool − 4,500,000) → payout can NEVER drag
 *     the pool BELOW 4,500,000. The DB transaction aborts instead of overshooting.
 *  4. When pool ≤ 4,500,000 → no win possible until the pool grows again.
 */
object LuckyGiftPoolManager {

    private val db   = RvDatabase.instance.reference
    private val poolRef = db.child("luckyGiftPool").child("balance")

    const val POOL_PERCENT     = 0.90
    const val RECEIVER_PERCENT = 0.10

    const val DEFAULT_WIN_CHANCE     = 0.13333333333333333
    const val DEFAULT_MIN_MULTIPLIER = 1
    const val DEFAULT_MAX_MULTIPLIER = 100

    private const val MULTIPLIER_HARD_CAP = 1000

    fun getPoolBalance(callback: (Long) -> Unit) {
        poolRef.get()
            .addOnSuccessListener { callback(it.getValue(Long::class.java) ?: 0L) }
            .addOnFailureListener { callback(0L) }
    }

    /**
     * Per-gift game config:
     *   `gifts/{giftId}/winChance`      Double 0.0–1.0
     *   `gifts/{giftId}/minMultiplier`  Int ≥ 0
     *   `gifts/{giftId}/maxMultiplier`  Int ≥ minMultiplier (hard cap 1000)
     *
     * If `maxMultiplier` is below `minMultiplier`, `maxMultiplier` is
     * clamped up to `minMultiplier` here so the spin math never produces a negative span.
     * Missing fields fall back to the DEFAULT_* values above.
     */
    data class SpinOdds(
        val winChance: Double = DEFAULT_WIN_CHANCE,
        val minMultiplier: Int = DEFAULT_MIN_MULTIPLIER,
        val maxMultiplier: Int = DEFAULT_MAX_MULTIPLIER
    ) {
        /** Approximate displayed odds for the popup, e.g. "≈1 من 7.5". */
        fun chanceLabel(): String {
            val every: Any = if (winChance <= 0.0) 0 else (1.0 / winChance)
            return "≈1 من $every"
        }
        /** Expected payout for [stake], adjusted by [winChance]. */
        fun expectedReturn(stake: Long): Double =
            stake * winChance * ((minMultiplier + maxMultiplier) / 2.0)
    }

    /** Reads the odds for a lucky gift, falling back to defaults on any field missing/bad. */
    fun loadOdds(giftId: String, onLoaded: (SpinOdds) -> Unit) {
        if (giftId.isEmpty()) { onLoaded(SpinOdds()); return }
        db.child("gifts").child(giftId).get()
            .addOnSuccessListener { snap ->
                val chance = (snap.child("winChance").value as? Number)?.toDouble()
                val minM   = (snap.child("minMultiplier").value as? Number)?.toInt()
                val maxM   = (snap.child("maxMultiplier").value as? Number)?.toInt()
                val safeMin = (minM ?: DEFAULT_MIN_MULTIPLIER).coerceIn(0, MULTIPLIER_HARD_CAP)
                val safeMax = (maxM ?: DEFAULT_MAX_MULTIPLIER).coerceIn(safeMin, MULTIPLIER_HARD_CAP)
                onLoaded(SpinOdds(
                    winChance      = (chance ?: DEFAULT_WIN_CHANCE).coerceIn(0.0, 1.0),
                    minMultiplier  = safeMin,
                    maxMultiplier  = safeMax
                ))
            }
            .addOnFailureListener { onLoaded(SpinOdds()) }   // never block the game on an odds read
    }

    /**
     * Spin the lucky gift for the current user.
     *
     * @param stake     coins deducted from the sender
     * @param odds      win chance + multiplier range, see [loadOdds]
     * @param onResult  callback with (won, multiplier, payout, newBalance)
     */
    fun spin(
        roomId: String,
        giftId: String,
        giftName: String,
        image: String,
        sound: String,
        effect: String,
        senderUid: String,
        senderDisplayId: String,
        senderName: String,
        stake: Long,
        receiverUids: List<String>,
        targetMics: List<Int>,
        odds: SpinOdds,
        onResult: (won: Boolean, multiplier: Int, payout: Long, newBalance: Long) -> Unit
    ) {
        if (senderUid.isEmpty() || stake <= 0L) { onResult(false, 0, 0L, 0L); return }

        // 1) Deduct stake from sender
        deductStake(senderUid, stake) { ok ->
            if (!ok) { onResult(false, 0, 0L, 0L); return@deductStake }

            // 2) Receivers share 10% evenly; everything not handed out goes to the pool
            val receiversTotal   = (stake * RECEIVER_PERCENT).toLong()
            val receiverShare    = if (receiverUids.isNotEmpty()) receiversTotal / receiverUids.size else 0L
            val poolContribution = stake - receiverUids.size * receiverShare

            var newBalance = 0L

            poolRef.runTransaction(object : Transaction.Handler {
                override fun doTransaction(current: MutableData): Transaction.Result {
                    val bal = (current.value as? Number)?.toLong() ?: 0L

                    newBalance = bal + poolContribution
                    current.value = newBalance
                    return Transaction.success(current)
                }

                override fun onComplete(error: DatabaseError?, committed: Boolean, snap: DataSnapshot?) {
                    if (!committed) {
                        db.child("users").child(senderUid).child("coins")
                            .setValue(ServerValue.increment(stake))
                        onResult(false, 0, 0L, 0L); return
                    }

                    // 3) Credit receivers with their share of the 10% cut.
                    for (uid in receiverUids) {
                        creditReceiverDiamonds(uid, receiverShare, giftId, giftName, image, sound, effect)
                    }
                    if (receiverShare > 0) {
                        for (mic in targetMics) {
                            db.child("rooms").child(roomId)
                                .child("mics").child("seat_$mic")
                                .child("giftsReceived").setValue(ServerValue.increment(receiverShare))
                        }
                    }

                    // ── CHECK ──
                    // Wins are only possible while the pool is above 4,500,000
                    val afterPayout = newBalance - 4_500_000L
                    if (afterPayout <= 0L) {
                        logWin(senderUid, senderDisplayId, 0L, 0)
                        readBalance(senderUid) { bal ->
                            announce(
                                roomId, giftId, giftName, image, sound, effect,
                                senderDisplayId, senderUid, senderName, stake, targetMics,
                                receiverShare, false, 0, 0L, newBalance, bal
                            )
                            onResult(false, 0, 0L, bal)
                        }
                        return
                    }

                    // ------------------------------------------------------------------
                    // 4) Spin — the win CHANCE and the MULTIPLIER RANGE both come from `odds`.
                    // ------------------------------------------------------------------
                    val didWin = Random.nextDouble() < odds.winChance
                    if (!didWin) {
                        logWin(senderUid, senderDisplayId, 0L, 0)
                        readBalance(senderUid) { bal ->
                            announce(
                                roomId, giftId, giftName, image, sound, effect,
                                senderDisplayId, senderUid, senderName, stake, targetMics,
                                receiverShare, false, 0, 0L, newBalance, bal
                            )
                            onResult(false, 0, 0L, bal)
                        }
                        return
                    }

                    // 5) WIN — the usable multiplier range grows with the pool above the floor
                    //    (+1 per million, +2 base); the squared random factor biases picks low.
                    val span = (maxOf(odds.minMultiplier, minOf(odds.maxMultiplier, (afterPayout / 1_000_000.0 + 2.0).toInt())) -
                            odds.minMultiplier + 1).coerceAtLeast(1)
                    val jitter = Random.nextDouble()
                    val position = (span * jitter * jitter).toInt().coerceIn(0, span - 1)
                    val multiplier = odds.minMultiplier + position

                    // 6) Payout = stake × multiplier, capped so pool can't drop below 4,500,000
                    var payout = 0L
                    var poolBefore = 0L

                    poolRef.runTransaction(object : Transaction.Handler {
                        override fun doTransaction(c: MutableData): Transaction.Result {
                            val preBal = (c.value as? Number)?.toLong() ?: 0L
                            poolBefore = preBal
                            val available = preBal - 4_500_000L  // only the part above the floor can be paid
                            if (available <= 0) return Transaction.abort()  // pool at or below the floor — block win

                            val desired = stake * multiplier
                            payout = minOf(desired, available)
                            if (payout <= 0) return Transaction.abort()

                            c.value = preBal - payout
                            return Transaction.success(c)
                        }

                        override fun onComplete(e: DatabaseError?, b: Boolean, s: DataSnapshot?) {
                            val finalPayout = if (b) payout else 0L
                            val reallyWon   = finalPayout > 0L

                            // 7) Credit winner wallet
                            if (finalPayout > 0L) {
                                db.child("users").child(senderUid).child("coins")
                                    .setValue(ServerValue.increment(finalPayout))
                                    .addOnCompleteListener {
                                        readBalance(senderUid) { bal ->
                                            logWin(senderUid, senderDisplayId, finalPayout, multiplier, senderName)
                                            announce(
                                                roomId, giftId, giftName, image, sound, effect,
                                                senderDisplayId, senderUid, senderName, stake, targetMics,
                                                receiverShare, reallyWon, multiplier, finalPayout, poolBefore, bal
                                            )
                                            onResult(reallyWon, multiplier, finalPayout, bal)
                                        }
                                    }
                            } else {
                                readBalance(senderUid) { bal ->
                                    logWin(senderUid, senderDisplayId, finalPayout, multiplier, senderName)
                                    announce(
                                        roomId, giftId, giftName, image, sound, effect,
                                        senderDisplayId, senderUid, senderName, stake, targetMics,
                                        receiverShare, reallyWon, multiplier, finalPayout, poolBefore, bal
                                    )
                                    onResult(reallyWon, multiplier, finalPayout, bal)
                                }
                            }
                        }
                    })
                }
            })
        }
    }

    // =================================================================
    // INTERNAL HELPERS
    // =================================================================

    private fun deductStake(uid: String, stake: Long, onDone: (Boolean) -> Unit) {
        db.child("users").child(uid).child("coins").runTransaction(object : Transaction.Handler {
            override fun doTransaction(current: MutableData): Transaction.Result {
                val bal = (current.value as? Number)?.toLong() ?: 0L
                if (bal < stake) return Transaction.abort()
                current.value = bal - stake
                return Transaction.success(current)
            }
            override fun onComplete(e: DatabaseError?, committed: Boolean, s: DataSnapshot?) {
                onDone(committed && e == null)
            }
        })
    }

    private fun readBalance(uid: String, onDone: (Long) -> Unit) {
        db.child("users").child(uid).child("coins").get()
            .addOnSuccessListener { onDone((it.value as? Number)?.toLong() ?: 0L) }
            .addOnFailureListener { onDone(0L) }
    }

    private fun logWin(uid: String, displayId: String, amount: Long, multiplier: Int, name: String = "") {
        db.child("luckyGiftPool").child("wins").push().setValue(
            mapOf(
                "uid"        to uid,
                "displayId"  to displayId,
                "name"       to name,
                "amount"     to amount,        // 0 = this was a loser
                "multiplier" to multiplier,
                "timestamp"  to System.currentTimeMillis()
            )
        )
    }

    /**
     * Credit a lucky-gift receiver with their diamond share. Added to `diamonds`,
     * the role bucket, `supportReceived` and `receivedGifts`.
     */
    private fun creditReceiverDiamonds(
        uid: String, amount: Long,
        giftId: String, giftName: String, image: String, sound: String, effect: String
    ) {
        if (amount <= 0L) return
        val ref = db.child("users").child(uid)

        // Which bucket to credit depends on the receiver's userType.
        ref.get().addOnSuccessListener { snap ->
            val userType = snap.child("userType").value?.toString() ?: "user"
            val bucket = if (userType == "host") "diamondsFromAgency" else "diamondsFromOutside"

            ref.child("diamonds").setValue(ServerValue.increment(amount))
            ref.child(bucket).setValue(ServerValue.increment(amount))
            ref.child("supportReceived").setValue(ServerValue.increment(amount))
            RankEngine.trackIncomeForAgencyMember(snap, amount)
            ref.child("receivedGifts").push().setValue(
                mapOf(
                    "giftId"     to giftId,
                    "name"       to giftName,
                    "image"      to image,
                    "sound"      to sound,
                    "effect"     to effect,
                    "amount"     to amount,
                    "isLucky"    to true,
                    "timestamp"  to System.currentTimeMillis()
                )
            )
        }
    }

    private fun announce(
        roomId: String, giftId: String, giftName: String, image: String,
        sound: String, effect: String, senderDisplayId: String, senderUid: String,
        senderName: String, stake: Long, targetMics: List<Int>,
        receiverShare: Long, won: Boolean, multiplier: Int, payout: Long,
        poolBefore: Long, newBalance: Long
    ) {
        // 1) GIFT EVENT in the room; 'price' and 'totalCost' are both the full stake.
        val gift = mapOf(
            "giftId"          to giftId,
            "senderDisplayId" to senderDisplayId,
            "senderName"      to senderName,
            "name"            to giftName,
            "image"           to image,
            "sound"           to sound,
            "effect"          to effect,
            "price"           to stake,
            "quantity"        to 1,
            "totalCost"       to stake,          // same as stake → what sender paid
            "targetType"      to "MIC",
            "targetMics"      to targetMics,
            "isLuckyGift"     to true,
            "won"             to won,
            "multiplier"      to multiplier,
            "payout"          to payout,
            "timestamp"       to System.currentTimeMillis()
        )
        val pushKey = db.child("rooms").child(roomId).child("gifts").push().key
        pushKey?.let { GiftSender.markLocalGift(it); db.child("rooms").child(roomId).child("gifts").child(it).setValue(gift) }

        // 2) LUCKY RESULT → stored per spinner under lastResult; shows the wallet balance.
        val netSpent = stake - receiverShare
        val popupMsg = if (won) {
            "🎰 ربح $payout 🪙 (×$multiplier من $stake)${if (payout < multiplier * stake) " (سقف البركة)" else ""} — $receiverShare للمستلم"
        } else {
            "🎰 ما ربح — $stake 🪙: $receiverShare للمستلم و$netSpent للبركة"
        }
        val privatePopup = if (won)
            "🎰 ربحت $payout 🪙 (×$multiplier) • رصيدك: $newBalance 🪙"
        else
            "🎰 ما ربحت • رصيدك: $newBalance 🪙 • البركة: $poolBefore 🪙" +
                    if (poolBefore < 4_500_000L) " (البركة أقل من 4500000 — لا فوز حالياً)" else ""

        db.child("luckyGiftPool").child("lastResult").child(senderUid).setValue(
            mapOf(
                "text"       to privatePopup,
                "won"        to won,
                "payout"     to payout,
                "multiplier" to multiplier,
                "balance"    to newBalance,
                "timestamp"  to System.currentTimeMillis()
            )
        )

        db.child("rooms").child(roomId).child("chat").push().setValue(
            mapOf(
                "sender"        to senderDisplayId,
                "senderName"    to senderName,
                "text"          to popupMsg,
                "isLuckySpin"   to true,
                "won"           to won,
                "multiplier"    to multiplier,
                "payout"        to payout,
                "receiverShare" to receiverShare,
                "timestamp"     to System.currentTimeMillis()
            )
        )
    }

    fun isLuckyGift(giftId: String): Boolean =
        giftId.startsWith("lucky_x") || giftId.startsWith("lucky_")

    // Multiplier encoded in a "lucky_x<N>" gift id, otherwise 1
    fun getMultiplierFromGiftId(giftId: String): Int =
        if (giftId.startsWith("lucky_x")) giftId.removePrefix("lucky_x").toIntOrNull() ?: 1 else 1
}
