/*
 * Wraps the game balance HTTP endpoints. Each public call builds a JSON map naming the player,
 * runs the request inside RvHttp.async and hands a parsed result object to the caller's done
 * callback. Requests go through one of three identical retry loops, and each loop sends the same
 * serialized body up to twice, so any op_id inside it stays the same across the retry. Responses
 * are decoded with RvJson into maps, and missing or unreadable fields fall back to false, 0 or
 * null. When a call fails before any field can be read, reason is set to "http_<code>", "bad_json"
 * or "bad_response". The two-phase flow needs pendingBet before settle, both under one
 * caller-supplied op_id, which newOpId can produce.
 */
package com.valmerix.app.rv

import java.util.UUID

/**
 * Client for the game balance endpoints. Each request carries an op_id that is
 * reused when the request is retried.
 */
object GameEconomyApi {

    /**
     * Result of a bet or win call. committed and duplicate default to false when the server omits
     * them, and the coin fields stay null when absent or unreadable.
     */
    data class Move(
        val committed: Boolean,
        val duplicate: Boolean,
        val coinsBefore: Long?,
        val coinsAfter: Long?,
        val bankAfter: Long?,
        val reason: String?
    )

    /**
     * Accepts either a JSON number or a numeric string. A fractional number is truncated, so 12.9
     * gives 12, but the string "12.9" fails toLongOrNull and gives null, as do a missing key and
     * any other type.
     */
    private fun Map<*, *>.readLong(key: String): Long? {
        val v = this[key]
        return when (v) {
            is Number -> v.toLong()
            is String -> v.toLongOrNull()
            else -> null
        }
    }

    /**
     * Same rules as readLong, but for Int fields such as safe_count and index.
     */
    private fun Map<*, *>.readInt(key: String): Int? {
        val v = this[key]
        return when (v) {
            is Number -> v.toInt()
            is String -> v.toIntOrNull()
            else -> null
        }
    }

    /**
     * Returns null for a non-ok response, an unparseable body, or a body whose top level is not a
     * JSON object. The smash calls turn that null into reason "bad_response".
     */
    private fun parseObject(resp: RvHttp.Resp): Map<*, *>? {
        if (!resp.ok) return null
        return try {
            (RvJson.parse(resp.body) as? Map<*, *>)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Serializes once, before the loop, so both attempts send identical bytes, including the
     * op_id. For example, a first code of 0 leads to a 250 ms pause and a second post, and if that
     * returns 200 it is used. A 0 or 5xx code on the second attempt is returned as it is.
     */
    private fun postJson(path: String, body: Map<String, Any?>): RvHttp.Resp {
        val jsonBody = RvJson.stringify(body)
        var resp = RvHttp.Resp(0, "", null)
        for (attempt in 0 until 2) {
            resp = RvHttp.post(path, jsonBody)
            // Any nonzero code below 500, including 4xx errors, ends the loop with no retry.
            if (resp.code != 0 && resp.code < 500) break
            if (attempt == 0) {
                try {
                    Thread.sleep(250)
                } catch (e: InterruptedException) {
                    // If the pause is interrupted, the interrupt flag is restored and the first
                    // response is returned without a second attempt.
                    Thread.currentThread().interrupt()
                    break
                }
            }
        }
        return resp
    }

    /**
     * uid takes priority. When both ids are given only "uid" is sent, display_id is used only when
     * uid is null or blank, and neither key is sent when both are blank.
     */
    private fun targetBody(uid: String?, displayId: String?): MutableMap<String, Any?> {
        val body = mutableMapOf<String, Any?>()
        when {
            !uid.isNullOrBlank() -> body["uid"] = uid
            !displayId.isNullOrBlank() -> body["display_id"] = displayId
        }
        return body
    }

    /**
     * An HTTP failure becomes reason "http_<code>", for example "http_404", and a body that is not
     * a JSON object becomes "bad_json". bankAfter prefers "bank_after" and falls back to
     * "balance".
     */
    private fun parse(resp: RvHttp.Resp): Move {
        if (!resp.ok) return Move(false, false, null, null, null, "http_${resp.code}")
        val root = try {
            RvJson.parse(resp.body) as? Map<*, *>
        } catch (e: Exception) {
            null
        } ?: return Move(false, false, null, null, null, "bad_json")
        return Move(
            committed = root["committed"] as? Boolean ?: false,
            duplicate = root["duplicate"] as? Boolean ?: false,
            coinsBefore = root.readLong("coins_before"),
            coinsAfter = root.readLong("coins_after"),
            bankAfter = root.readLong("bank_after") ?: root.readLong("balance"),
            reason = root["reason"] as? String
        )
    }

    /**
     * Builds the body for bet and win: the player key chosen as in targetBody, amount, game and a
     * new random op_id. Separate calls therefore never share an op_id, while the retry within one
     * call resends the same one.
     */
    private fun move(
        path: String,
        uid: String?,
        displayId: String?,
        amount: Long,
        game: String
    ): Move {
        val body = mutableMapOf<String, Any?>()
        when {
            !uid.isNullOrBlank() -> body["uid"] = uid
            !displayId.isNullOrBlank() -> body["display_id"] = displayId
        }
        body["amount"] = amount
        body["game"] = game
        body["op_id"] = UUID.randomUUID().toString()
        val jsonBody = RvJson.stringify(body)
        var resp = RvHttp.Resp(0, "", null)
        // Same two-attempt loop as postJson: it stops early on a nonzero code below 500, otherwise
        // it pauses 250 ms and tries once more.
        for (attempt in 0 until 2) {
            resp = RvHttp.post(path, jsonBody)
            if (resp.code != 0 && resp.code < 500) break
            if (attempt == 0) {
                try {
                    Thread.sleep(250)
                } catch (e: InterruptedException) {
                    Thread.currentThread().interrupt()
                    break
                }
            }
        }
        return parse(resp)
    }

    /** Debit a classic per-spin game bet. */
    fun bet(
        uid: String?,
        displayId: String?,
        amount: Long,
        game: String,
        done: (Move) -> Unit
    ) {
        // done always receives a Move. On failure it has committed set to false and reason filled.
        RvHttp.async({ move("/economy/game/bet", uid, displayId, amount, game) }, done)
    }

    /** Credit a classic per-spin game win. */
    fun win(
        uid: String?,
        displayId: String?,
        amount: Long,
        game: String,
        done: (Move) -> Unit
    ) {
        RvHttp.async({ move("/economy/game/win", uid, displayId, amount, game) }, done)
    }

    /**
     * One entry of a roundMulti batch. Each entry carries its own key, amount and multiplier to
     * the server.
     */
    data class RoundBet(val key: String, val amount: Long, val multiplier: Double)

    /**
     * Unlike Move, the numeric fields bet, payout, safeCount and cashoutValue default to 0 rather
     * than null.
     */
    data class SmashStart(
        val committed: Boolean,
        val duplicate: Boolean,
        val roundId: String?,
        val bet: Long,
        val payout: Long,
        val safeCount: Int,
        val cashoutValue: Long,
        val coinsBefore: Long?,
        val coinsAfter: Long?,
        val bankAfter: Long?,
        val reason: String?
    )

    /**
     * bomb defaults to false when absent. roundId and index fall back to the values the caller
     * sent.
     */
    data class SmashReveal(
        val committed: Boolean,
        val duplicate: Boolean,
        val roundId: String?,
        val bomb: Boolean,
        val index: Int,
        val safeCount: Int,
        val cashoutValue: Long,
        val payout: Long,
        val coinsAfter: Long?,
        val bankAfter: Long?,
        val reason: String?
    )

    /**
     * payout and requestedPayout are read separately, together with capped, so the caller sees
     * both amounts.
     */
    data class SmashCashout(
        val committed: Boolean,
        val duplicate: Boolean,
        val roundId: String?,
        val bet: Long,
        val payout: Long,
        val requestedPayout: Long,
        val capped: Boolean,
        val safeCount: Int,
        val coinsBefore: Long?,
        val coinsAfter: Long?,
        val bankAfter: Long?,
        val reason: String?
    )

    /**
     * Result shared by round, roundMulti, pendingBet and settle. won and winningKey are read from
     * the nested result object, which is also kept whole in result.
     */
    data class Round(
        val committed: Boolean,
        val duplicate: Boolean,
        val bet: Long,
        val payout: Long,
        val won: Boolean,
        val winningKey: String?,
        val result: Map<*, *>?,
        val coinsBefore: Long?,
        val coinsAfter: Long?,
        val bankAfter: Long?,
        val reason: String?,
        /** Whether the server reported the payout as capped. */
        val capped: Boolean
    )

    /** Fresh client op_id (UUID). */
    fun newOpId(): String = UUID.randomUUID().toString()

    /**
     * Failure values mirror parse: reason "http_<code>" or "bad_json", amounts zero and flags
     * false.
     */
    private fun parseRound(resp: RvHttp.Resp): Round {
        if (!resp.ok) return Round(
            false, false, 0, 0, false, null, null, null, null, null,
            "http_${resp.code}", false
        )
        val root = try {
            RvJson.parse(resp.body) as? Map<*, *>
        } catch (e: Exception) {
            null
        } ?: return Round(
            false, false, 0, 0, false, null, null, null, null, null,
            "bad_json", false
        )
        // result is null when the field is missing or not an object, and then won becomes false
        // and winningKey null.
        val result = root["result"] as? Map<*, *>
        return Round(
            committed = root["committed"] as? Boolean ?: false,
            duplicate = root["duplicate"] as? Boolean ?: false,
            bet = root.readLong("bet") ?: 0L,
            payout = root.readLong("payout") ?: 0L,
            won = result?.get("won") as? Boolean ?: false,
            winningKey = result?.get("winningKey") as? String,
            result = result,
            coinsBefore = root.readLong("coins_before"),
            coinsAfter = root.readLong("coins_after"),
            bankAfter = root.readLong("bank_after") ?: root.readLong("balance"),
            reason = root["reason"] as? String,
            capped = root["capped"] as? Boolean ?: (result?.get("capped") as? Boolean ?: false)
        )
    }

    /**
     * Same two-attempt loop as postJson, followed by parseRound.
     */
    private fun postRound(path: String, body: Map<String, Any?>): Round {
        val jsonBody = RvJson.stringify(body)
        var resp = RvHttp.Resp(0, "", null)
        for (attempt in 0 until 2) {
            resp = RvHttp.post(path, jsonBody)
            if (resp.code != 0 && resp.code < 500) break
            if (attempt == 0) {
                try {
                    Thread.sleep(250)
                } catch (e: InterruptedException) {
                    Thread.currentThread().interrupt()
                    break
                }
            }
        }
        return parseRound(resp)
    }

    /**
     * Same player-key rule as targetBody, plus game and a fresh op_id. pendingBet and settle
     * overwrite that op_id with the one the caller passes.
     */
    private fun roundBody(uid: String?, displayId: String?, game: String): MutableMap<String, Any?> {
        val body = mutableMapOf<String, Any?>()
        when {
            !uid.isNullOrBlank() -> body["uid"] = uid
            !displayId.isNullOrBlank() -> body["display_id"] = displayId
        }
        body["game"] = game
        body["op_id"] = UUID.randomUUID().toString()
        return body
    }

    /**
     * Single-outcome round: bet and settlement in one request, with a fresh
     * op_id and the given multiplier.
     */
    fun round(
        uid: String?,
        displayId: String?,
        game: String,
        bet: Long,
        multiplier: Double,
        forceLoss: Boolean = false,
        done: (Round) -> Unit
    ) {
        // The body is built inside the async block, so the op_id is generated when the task runs.
        RvHttp.async({
            val body = roundBody(uid, displayId, game)
            body["bet"] = bet
            body["multiplier"] = multiplier
            // force_loss is sent only when forceLoss is true, so the default sends no such key.
            if (forceLoss) body["force_loss"] = true
            postRound("/economy/game/round", body)
        }, done)
    }

    /**
     * Multi-outcome round: the whole batch of bets is sent in one request, each
     * with its own key, amount and multiplier.
     */
    fun roundMulti(
        uid: String?,
        displayId: String?,
        game: String,
        bets: List<RoundBet>,
        done: (Round) -> Unit
    ) {
        RvHttp.async({
            val body = roundBody(uid, displayId, game)
            // Each bet becomes an insertion-ordered map of key, amount and multiplier. An empty
            // list sends an empty bets array.
            body["bets"] = bets.map { b ->
                linkedMapOf("key" to b.key, "amount" to b.amount, "multiplier" to b.multiplier)
            }
            postRound("/economy/game/round", body)
        }, done)
    }

    /**
     * Starts an egg-smashing round with a fresh op_id. The returned roundId is what reveal and
     * cashout take.
     */
    fun smashEggsStart(
        uid: String?,
        displayId: String?,
        bet: Long,
        done: (SmashStart) -> Unit
    ) {
        RvHttp.async({
            val body = targetBody(uid, displayId)
            body["bet"] = bet
            body["op_id"] = UUID.randomUUID().toString()
            // parseObject turns HTTP errors and bad JSON into the same null, so unlike parseRound
            // the status code is lost and reason is just "bad_response".
            val root = parseObject(postJson("/economy/game/smash_eggs/start", body))
            if (root == null) {
                return@async SmashStart(
                    false, false, null, 0, 0, 0, 0,
                    null, null, null, "bad_response"
                )
            }
            SmashStart(
                committed = root["committed"] as? Boolean ?: false,
                duplicate = root["duplicate"] as? Boolean ?: false,
                roundId = root["round_id"] as? String,
                bet = root.readLong("bet") ?: 0L,
                payout = root.readLong("payout") ?: 0L,
                safeCount = root.readInt("safe_count") ?: 0,
                cashoutValue = root.readLong("cashout_value") ?: 0L,
                coinsBefore = root.readLong("coins_before"),
                coinsAfter = root.readLong("coins_after"),
                bankAfter = root.readLong("bank_after") ?: root.readLong("balance"),
                reason = root["reason"] as? String
            )
        }, done)
    }

    /**
     * Reveals one index in an existing round. No op_id is added, so the request carries only the
     * player key, round_id and index.
     */
    fun smashEggsReveal(
        uid: String?,
        displayId: String?,
        roundId: String,
        index: Int,
        done: (SmashReveal) -> Unit
    ) {
        RvHttp.async({
            val body = targetBody(uid, displayId)
            body["round_id"] = roundId
            body["index"] = index
            val root = parseObject(postJson("/economy/game/smash_eggs/reveal", body))
            if (root == null) {
                // The fallback result keeps the caller's roundId and index, so the caller can
                // still tell which reveal failed.
                return@async SmashReveal(
                    false, false, roundId, false, index, 0, 0, 0,
                    null, null, "bad_response"
                )
            }
            SmashReveal(
                committed = root["committed"] as? Boolean ?: false,
                duplicate = root["duplicate"] as? Boolean ?: false,
                roundId = root["round_id"] as? String ?: roundId,
                bomb = root["bomb"] as? Boolean ?: false,
                index = root.readInt("index") ?: index,
                safeCount = root.readInt("safe_count") ?: 0,
                cashoutValue = root.readLong("cashout_value") ?: 0L,
                payout = root.readLong("payout") ?: 0L,
                coinsAfter = root.readLong("coins_after"),
                bankAfter = root.readLong("bank_after") ?: root.readLong("balance"),
                reason = root["reason"] as? String
            )
        }, done)
    }

    /**
     * Cashes out an existing round by round_id. Like reveal, it adds no op_id.
     */
    fun smashEggsCashout(
        uid: String?,
        displayId: String?,
        roundId: String,
        done: (SmashCashout) -> Unit
    ) {
        RvHttp.async({
            val body = targetBody(uid, displayId)
            body["round_id"] = roundId
            val root = parseObject(postJson("/economy/game/smash_eggs/cashout", body))
            if (root == null) {
                return@async SmashCashout(
                    false, false, roundId, 0, 0, 0, false, 0,
                    null, null, null, "bad_response"
                )
            }
            SmashCashout(
                committed = root["committed"] as? Boolean ?: false,
                duplicate = root["duplicate"] as? Boolean ?: false,
                roundId = root["round_id"] as? String ?: roundId,
                bet = root.readLong("bet") ?: 0L,
                payout = root.readLong("payout") ?: 0L,
                requestedPayout = root.readLong("requested_payout") ?: 0L,
                capped = root["capped"] as? Boolean ?: false,
                safeCount = root.readInt("safe_count") ?: 0,
                coinsBefore = root.readLong("coins_before"),
                coinsAfter = root.readLong("coins_after"),
                bankAfter = root.readLong("bank_after") ?: root.readLong("balance"),
                reason = root["reason"] as? String
            )
        }, done)
    }

    /**
     * Round in two phases:
     *  1) pendingBet posts the pending debit under the caller's op_id;
     *  2) settle posts the outcome multiplier for the same op_id.
     */
    fun pendingBet(
        uid: String?,
        displayId: String?,
        game: String,
        amount: Long,
        opId: String,
        done: (Round) -> Unit
    ) {
        // Replaces the generated op_id with opId so that settle can refer to the same debit. The
        // request goes to the bet endpoint with pending set to true, and the reply is parsed as a
        // Round rather than a Move.
        RvHttp.async({
            val body = roundBody(uid, displayId, game)
            body["op_id"] = opId
            body["amount"] = amount
            body["pending"] = true
            postRound("/economy/game/bet", body)
        }, done)
    }

    /**
     * Sends the multiplier for an op_id already used by pendingBet. game and the player key are
     * sent again alongside it.
     */
    fun settle(
        uid: String?,
        displayId: String?,
        opId: String,
        game: String,
        multiplier: Double,
        forceLoss: Boolean = false,
        done: (Round) -> Unit
    ) {
        RvHttp.async({
            val body = roundBody(uid, displayId, game)
            body["op_id"] = opId
            body["multiplier"] = multiplier
            // As in round, force_loss is added only when forceLoss is true.
            if (forceLoss) body["force_loss"] = true
            postRound("/economy/game/settle", body)
        }, done)
    }
}
