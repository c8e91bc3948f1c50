// Stands in for the coin endpoints of the app's server (which can't be had): /economy/game/*
// (bet, win, pending bet and settle, round, multi-bet round, smash eggs), /economy/agent/transfer,
// /economy/invite/apply and the daily wheel. Coins move in the tree (users/{uid}/coins and the
// house bank gameBank/balance), once per op_id: a repeated op_id gets the first reply with
// "duplicate": true and moves nothing. A game's own server is not rebuilt: a plain stand-in draws
// the outcome (a win at odds 0.95 / multiplier) and pays by the multiplier that the client sends,
// as far as the bank holds.
package com.valmerix.stub

import java.security.SecureRandom
import java.util.UUID

class Economy(private val tree: JsonTree) {
    private class Egg(val uid: String, val bet: Long, val bomb: Int) {
        val safe = LinkedHashSet<Int>()
        var lost = false
        var cashout: Map<String, Any?>? = null
    }

    private val done = HashMap<String, Map<String, Any?>>()
    private val pending = HashMap<String, Pair<String, Long>>()
    private val eggs = HashMap<String, Egg>()
    private val rnd = SecureRandom()

    fun handle(uid: String, route: String, b: Map<*, *>): Map<String, Any?> = synchronized(tree.lock) {
        val op = b["op_id"]?.toString()
        when (route) {
            "game/bet" -> once("bet:$op", op) {
                val who = target(b)
                if (b["pending"] == true) {
                    val r = debit(who, long(b["amount"]))
                    if (r["committed"] == true) pending[op ?: ""] = who to long(b["amount"])
                    r + roundOf(long(b["amount"]), 0, mapOf("won" to false, "pending" to true))
                } else debit(who, long(b["amount"]))
            }
            "game/win" -> once("win:$op", op) { pay(target(b), long(b["amount"]), long(b["amount"])) }
            "game/settle" -> once("settle:$op", op) {
                val (who, bet) = pending.remove(op) ?: throw Fail(404, "no pending bet for this op_id")
                settle(who, bet, double(b["multiplier"]), b["force_loss"] == true, coins(who))
            }
            "game/round" -> once("round:$op", op) {
                val who = target(b)
                val bets = (b["bets"] as? List<*>)?.filterIsInstance<Map<*, *>>()
                val stake = bets?.sumOf { long(it["amount"]) } ?: long(b["bet"])
                val before = coins(who)
                val debit = debit(who, stake)
                when {
                    debit["committed"] != true -> debit + roundOf(stake, 0, mapOf("won" to false))
                    bets == null -> settle(who, stake, double(b["multiplier"]), b["force_loss"] == true, before)
                    else -> wheel(who, bets, stake, before)
                }
            }
            "game/smash_eggs/start" -> once("smash:$op", op) {
                val who = target(b)
                val r = debit(who, long(b["bet"]))
                val id = if (r["committed"] == true) UUID.randomUUID().toString().also { eggs[it] = Egg(who, long(b["bet"]), rnd.nextInt(9)) } else null
                r + mapOf("round_id" to id, "bet" to long(b["bet"]), "payout" to 0L, "safe_count" to 0, "cashout_value" to 0L)
            }
            "game/smash_eggs/reveal" -> reveal(egg(b), long(b["index"]).toInt(), b["round_id"])
            "game/smash_eggs/cashout" -> cashout(egg(b), b["round_id"])
            "agent/transfer" -> once("agent:$op", op) { transfer(uid, b) }
            "invite/apply" -> invite(uid, b["code"]?.toString()?.trim()?.uppercase() ?: "")
            "wheel/status" -> wheelStatus(uid)
            "wheel/spin" -> spin(uid)
            else -> throw Fail(404, "no such endpoint")
        }
    }

    /** The first reply for [key], with duplicate=true when it is a repeat; failures are not kept. */
    private fun once(key: String, op: String?, work: () -> Map<String, Any?>): Map<String, Any?> {
        if (op.isNullOrEmpty()) throw Fail(400, "op_id is required")
        done[key]?.let { return it + ("duplicate" to true) }
        return work().also { done[key] = it }
    }

    private fun long(v: Any?) = tree.long(v)
    private fun double(v: Any?) = (v as? Number)?.toDouble() ?: v?.toString()?.toDoubleOrNull() ?: 0.0
    private fun coins(uid: String) = long(tree.get("users/$uid/coins"))
    private fun bank() = long(tree.get(BANK))

    /** The user that a body names by "uid" or "display_id". */
    private fun target(b: Map<*, *>): String =
        (b["uid"] as? String)?.takeIf { it.isNotBlank() } ?: (b["display_id"] as? String)?.let(::uidOf) ?: throw Fail(404, "user not found")

    /** A displayId's uid: users/{uid}/displayId, then an unexpired specialOwners claim, then specialIds/{id}/givenTo. */
    fun uidOf(displayId: String): String? {
        (tree.query("users", mapOf("orderBy" to "displayId", "equalTo" to "\"$displayId\"")) as? Map<*, *>)?.keys?.firstOrNull()?.let { return it.toString() }
        val owner = tree.get("specialOwners/$displayId") as? Map<*, *>
        if (long(owner?.get("expiry")) > System.currentTimeMillis()) return owner?.get("uid")?.toString()
        val given = tree.get("specialIds/$displayId/givenTo")?.toString() ?: return null
        return (tree.query("users", mapOf("orderBy" to "displayId", "equalTo" to "\"$given\"")) as? Map<*, *>)?.keys?.firstOrNull()?.toString()
    }

    private fun move(committed: Boolean, before: Long, after: Long, reason: String?) = linkedMapOf<String, Any?>(
        "committed" to committed, "duplicate" to false, "coins_before" to before, "coins_after" to after,
        "bank_after" to bank(), "reason" to reason)

    /** Takes [amount] from the user into the bank, if the user has it. */
    private fun debit(uid: String, amount: Long): Map<String, Any?> {
        val before = coins(uid)
        if (amount <= 0) return move(false, before, before, "bad_amount")
        if (before < amount) return move(false, before, before, "insufficient_balance")
        tree.add("users/$uid/coins", -amount)
        tree.add(BANK, amount)
        return move(true, before, before - amount, null)
    }

    /** Pays [amount] from the bank to the user, as far as the bank holds. */
    private fun pay(uid: String, amount: Long, requested: Long): Map<String, Any?> {
        val before = coins(uid)
        val paid = amount.coerceIn(0, bank())
        if (paid > 0) { tree.add(BANK, -paid); tree.add("users/$uid/coins", paid) }
        return move(true, before, before + paid, null) + mapOf("payout" to paid, "requested_payout" to requested, "capped" to (paid < amount))
    }

    private fun roundOf(bet: Long, payout: Long, result: Map<String, Any?>) =
        mapOf("bet" to bet, "payout" to payout, "result" to result, "capped" to (result["capped"] == true))

    private fun wins(multiplier: Double) = multiplier > 0 && rnd.nextDouble() < minOf(1.0, EDGE / multiplier)

    private fun settle(uid: String, bet: Long, multiplier: Double, forceLoss: Boolean, before: Long): Map<String, Any?> {
        val won = !forceLoss && wins(multiplier)
        val due = if (won) (bet * multiplier).toLong() else 0L
        val p = pay(uid, due, due)
        val result = mapOf("won" to won, "multiplier" to multiplier, "winningKey" to null, "capped" to p["capped"])
        return p + ("coins_before" to before) + roundOf(bet, long(p["payout"]), result)
    }

    /** A multi-bet wheel: it lands on a staked key with odds 0.95 / its multiplier (scaled to fit), or elsewhere. */
    private fun wheel(uid: String, bets: List<Map<*, *>>, stake: Long, before: Long): Map<String, Any?> {
        val odds = bets.associate { it["key"].toString() to EDGE / double(it["multiplier"]).coerceAtLeast(1.0) }
        val scale = maxOf(1.0, odds.values.sum())
        var r = rnd.nextDouble() * scale
        val landed = odds.entries.firstOrNull { r -= it.value; r < 0 }?.key
        val wins = bets.map {
            val won = it["key"].toString() == landed
            mapOf("key" to it["key"], "amount" to long(it["amount"]), "multiplier" to double(it["multiplier"]),
                "won" to won, "payout" to if (won) (long(it["amount"]) * double(it["multiplier"])).toLong() else 0L)
        }
        val due = wins.sumOf { it["payout"] as Long }
        val p = pay(uid, due, due)
        val result = mapOf("won" to (due > 0), "winningKey" to landed, "wins" to wins, "capped" to p["capped"],
            "multiplier" to (bets.firstOrNull { it["key"].toString() == landed }?.let { double(it["multiplier"]) } ?: 0.0))
        return p + ("coins_before" to before) + roundOf(stake, long(p["payout"]), result)
    }

    private fun egg(b: Map<*, *>): Egg {
        val e = eggs[b["round_id"]?.toString()] ?: throw Fail(404, "no such round")
        if (e.uid != target(b)) throw Fail(403, "not your round")
        return e
    }

    private fun eggValue(e: Egg) = if (e.safe.isEmpty()) 0L else (e.bet * EDGE * 9 / (9 - e.safe.size)).toLong()

    private fun reveal(e: Egg, index: Int, id: Any?): Map<String, Any?> {
        if (index !in 0..8) throw Fail(400, "index must be 0..8")
        val repeat = index in e.safe || (e.lost && index == e.bomb)
        val reply = linkedMapOf<String, Any?>("committed" to true, "duplicate" to repeat, "round_id" to id, "index" to index)
        if (!repeat && (e.lost || e.cashout != null)) return reply + mapOf("committed" to false, "reason" to "round_closed")
        if (index == e.bomb) e.lost = true else e.safe.add(index)
        return reply + mapOf("bomb" to (index == e.bomb), "safe_count" to e.safe.size, "cashout_value" to if (e.lost) 0L else eggValue(e),
            "payout" to 0L, "coins_after" to coins(e.uid), "bank_after" to bank())
    }

    private fun cashout(e: Egg, id: Any?): Map<String, Any?> {
        e.cashout?.let { return it + ("duplicate" to true) }
        val base = mapOf("round_id" to id, "bet" to e.bet, "safe_count" to e.safe.size)
        if (e.lost || e.safe.isEmpty()) return move(false, coins(e.uid), coins(e.uid), if (e.lost) "round_closed" else "no_safe_eggs") + base
        return (pay(e.uid, eggValue(e), eggValue(e)) + base).also { e.cashout = it }
    }

    /** An agent (users/{uid}/isAgent) sends coins from agentWallet (a number or {balance}) to a displayId. */
    private fun transfer(uid: String, b: Map<*, *>): Map<String, Any?> {
        if (tree.get("users/$uid/isAgent")?.toString() != "true") throw Fail(403, "not an agent")
        val amount = long(b["amount"])
        if (amount <= 0) throw Fail(400, "amount must be positive")
        val to = uidOf(b["to"]?.toString() ?: "") ?: throw Fail(404, "user not found")
        val wallet = if (tree.get("users/$uid/agentWallet") is Map<*, *>) "users/$uid/agentWallet/balance" else "users/$uid/agentWallet"
        if (long(tree.get(wallet)) < amount) throw Fail(400, "insufficient agent balance")
        tree.add(wallet, -amount)
        val after = tree.add("users/$to/coins", amount)
        // The first top-up of an invited user pays the inviter from the invites bank, or waits for it.
        val inviter = tree.get("users/$to/invitedBy")?.toString()
        val status = when {
            inviter == null || tree.get("users/$to/referral") == "paid" -> "none"
            long(tree.get(INVITE_BANK)) >= REFERRAL -> {
                tree.add(INVITE_BANK, -REFERRAL); tree.add("users/$inviter/coins", REFERRAL); "paid"
            }
            else -> "pending"
        }
        if (status != "none") {
            tree.put("users/$to/referral", status)
            tree.update("invites/$inviter/$to", mapOf("status" to status, "reward" to REFERRAL))
        }
        return mapOf("coins_after" to after, "referral" to mapOf("status" to status))
    }

    /** An invite code is the inviter's displayId. */
    private fun invite(uid: String, code: String): Map<String, Any?> {
        val inviter = uidOf(code) ?: throw Fail(404, "invalid invite code")
        if (inviter == uid) throw Fail(400, "you cannot use your own invite code")
        if (tree.get("users/$uid/invitedBy") != null) throw Fail(409, "an invite code was already applied")
        tree.put("users/$uid/invitedBy", inviter)
        tree.put("invites/$inviter/$uid", mapOf("status" to "joined", "at" to System.currentTimeMillis()))
        return mapOf("ok" to true)
    }

    private fun wheelStatus(uid: String): Map<String, Any?> {
        val last = tree.get("wheel/spins/$uid") as? Map<*, *>
        val next = long(last?.get("at")) + DAY
        val now = System.currentTimeMillis()
        return mapOf("enabled" to true, "can_spin" to (last == null || now >= next), "next_spin_at" to if (last == null) 0L else next,
            "server_now" to now, "slices" to SLICES, "last_prize" to last?.let { mapOf("key" to it["key"], "label" to it["label"]) })
    }

    private fun spin(uid: String): Map<String, Any?> {
        if (wheelStatus(uid)["can_spin"] != true) throw Fail(429, "the wheel can be spun once a day")
        var r = rnd.nextDouble() * SLICES.sumOf { it["weight"] as Double }
        val i = SLICES.indexOfFirst { r -= it["weight"] as Double; r < 0 }.coerceAtLeast(0)
        val s = SLICES[i]
        tree.add("users/$uid/coins", s["coins"] as Long)
        tree.put("wheel/spins/$uid", mapOf("at" to System.currentTimeMillis(), "key" to s["key"], "label" to s["label"]))
        return mapOf("prize_key" to s["key"], "slice_index" to i, "prize" to s, "fallback" to false)
    }

    companion object {
        const val BANK = "gameBank/balance"
        const val INVITE_BANK = "inviteBank/balance"
        const val EDGE = 0.95
        const val REFERRAL = 5000L
        const val DAY = 24 * 3600_000L
        private val COLORS = listOf("#2E7D32", "#1565C0", "#6A1B9A", "#C62828", "#EF6C00", "#00838F", "#AD1457", "#F9A825")
        val SLICES: List<Map<String, Any?>> = listOf(50L, 100L, 200L, 500L, 1000L, 2000L, 5000L, 10000L).mapIndexed { i, c ->
            mapOf("key" to "c$c", "label" to "$c coins", "short" to "$c", "emoji" to "🪙", "color" to COLORS[i],
                "weight" to listOf(30.0, 25.0, 18.0, 12.0, 8.0, 4.0, 2.0, 1.0)[i], "coins" to c)
        }
    }
}
