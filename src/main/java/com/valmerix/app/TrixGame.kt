package com.valmerix.app

import kotlin.random.Random

/**
 * Logic for the Trix / Kumble (Complex) game.
 * Cards travel as compact 2-character codes like "8h", "Kd", "As";
 * they are unpacked to Card objects for trick logic.
 */
object TrixGame {
    const val HAND_SIZE = 13
    val SUITS = listOf('h', 'd', 'c', 's')
    const val J = 11
    const val Q = 12
    const val K = 13
    const val A = 14
    val TRIX_FINISH_POINTS = intArrayOf(200, 150, 100, 50)
    const val LATSHA_POINTS = 15

    const val CONTRACT_COMPLEX = "complex"
    const val CONTRACT_TRIX = "trix"

    data class Card(val rank: Int, val suit: Char) {
        fun code(): String = "${rankToChar(rank)}${suit}"
        val isDiamond get() = suit == 'd'
        val isQueen get() = rank == Q
        val isKingHeart get() = rank == K && suit == 'h'
        val isRed get() = suit == 'h' || suit == 'd'
        val counting get() = isDiamond || isQueen || isKingHeart
        val suitSym get() = when (suit) { 'h' -> "♥"; 'd' -> "♦"; 'c' -> "♣"; else -> "♠" }
        fun rankChar() = rankToChar(rank)
        fun label() = "${rankChar()}${suitSym}"
    }

    private fun rankToChar(r: Int): String = when (r) { 11 -> "J"; 12 -> "Q"; 13 -> "K"; 14 -> "A"; 10 -> "T"; else -> r.toString() }

    fun cardFromCode(code: String?): Card? {
        if (code.isNullOrBlank()) return null
        val s = code.trim()
        if (s.length < 2) return null
        val rankCh = s[0]
        val suit = s[1]
        // Digits are read by char code, so "10h" reads as rank 1 and is rejected. Ten must be
        // written "T".
        val rank = when (rankCh) { 'T' -> 10; 'J' -> J; 'Q' -> Q; 'K' -> K; 'A' -> A; else -> rankCh.code - '0'.code }
        if (rank !in 2..14 || suit !in SUITS) return null
        return Card(rank, suit)
    }

    fun deck(): List<Card> = buildList {
        SUITS.forEach { s -> for (r in 2..A) add(Card(r, s)) }
    }

    /**
     * Each seat gets 52 / seatCount cards and any remainder is never dealt, so 3 seats get 17 each
     * with one card left over. A seatCount of 0 throws ArithmeticException.
     */
    fun deal(seatCount: Int, rnd: Random = Random.Default): List<List<String>> {
        val shuffled = deck().shuffled(rnd)
        val hRem = shuffled.size / seatCount
        return (0 until seatCount).map { i ->
            shuffled.subList(i * hRem, (i + 1) * hRem).map { it.code() }
        }
    }

    /** True if this card (by code) is playable on a trix table's current playset. */
    fun trixCanPlay(playset: Set<String>, code: String): Boolean {
        val c = cardFromCode(code) ?: return false
        if (code in playset) return false

        return if (c.rank == J) {
            // a jack opens its suit only while no card of that suit is on the table
            playset.none { it.endsWith(c.suit.toString()) }
        } else {
            // otherwise the card must sit directly above or below a played card of its suit
            val upCode = "${rankToChar(c.rank + 1)}${c.suit}"
            // An ace's up code is "15x" and a two's down code is "1x". Neither can be on the
            // table, so an ace follows only its king and a two only its three.
            val downCode = "${rankToChar(c.rank - 1)}${c.suit}"
            playset.contains(upCode) || playset.contains(downCode)
        }
    }

    fun trixLegal(hand: List<String>, playset: Set<String>): List<String> =
        hand.filter { trixCanPlay(playset, it) }

    // --- Complex (Kumble) trick logic ---

    /** Seat holding the highest card of the lead suit among played (seat, code) pairs. */
    fun resolveTrick(leadSuit: Char, trick: List<Pair<Int, String>>): Int {
        // The trick must be non-empty. A first card off the lead suit is replaced by the first
        // lead-suit card found.
        var bestSeat = trick[0].first
        var bestCard: Card? = cardFromCode(trick[0].second)
        for ((seat, cardCode) in trick) {
            val c = cardFromCode(cardCode) ?: continue
            if (c.suit != leadSuit) continue
            if (bestCard != null && (bestCard.suit != leadSuit || c.rank > bestCard.rank)) {
                bestSeat = seat
                bestCard = c
            }
        }
        return bestSeat
    }

    /** Build trick point deltas for [winner] as (seat, delta) pairs. */
    fun scoreTrick(trick: List<Pair<Int, String>>, winner: Int, doubles: Map<String, Int>): List<Pair<Int, Int>> {
        val deltas = mutableListOf<Pair<Int, Int>>()
        deltas.add(winner to -LATSHA_POINTS)   // penalty for taking the trick
        for ((_, cardCode) in trick) {
            val c = cardFromCode(cardCode) ?: continue
            if (!c.counting) continue
            val basePts = when {
                c.isKingHeart -> 75
                // The queen check comes before diamonds, so Q♦ costs 25. A doubled Kh plus 5d
                // gives deltas -15, -150, -10.
                c.isQueen -> 25
                else -> 10
            }
            // Doubles match on the exact code string.
            val mult = if (doubles.containsKey(cardCode)) 2 else 1
            deltas.add(winner to -(basePts * mult))   // winner is charged for every counting card on the trick
        }
        return deltas
    }

    // --- AI ---

    fun contractLabel(c: String): String = when (c) {
        "complex" -> "كمبلكس"
        "trix" -> "تركس"
        else -> c
    }

    fun contractEmoji(c: String): String = when (c) { "complex" -> "🃏"; "trix" -> "🎯"; else -> "❓" }

    /** Picks a contract for the given hand: 'complex' or 'trix'. */
    fun aiPickContract(cards: List<Card>): String {
        if (cards.isEmpty()) return CONTRACT_COMPLEX
        val qActive = cards.count { it.isKingHeart || it.isQueen }
        val faceScore = cards.count { it.rank >= J }
        val diams = cards.count { it.isDiamond }
        val maxRun = SUITS.maxOf { s ->
            val ranks = cards.filter { it.suit == s }.map { it.rank }.distinct().sorted()
            ranks.fold(0 to 0) { (best, run), r ->
                val next = if (run > 0 && r == ranks[ranks.indexOf(r) - 1] + 1) run + 1 else 1
                best.coerceAtLeast(next) to next
            }.first
        }
        val complexScore = qActive * 4 + diams + faceScore
        val trixScore = maxRun * 2 + cards.count { it.rank < J && !it.isDiamond } / 2
        // Trix is picked with no queen or K♥ and fewer than five cards of rank J or above, or when
        // complexScore is lower.
        return if ((qActive <= 0 && faceScore < 5) || complexScore < trixScore) CONTRACT_TRIX else CONTRACT_COMPLEX
    }

    /** AI plays a card in Complex; returns the card to play. */
    fun aiPickComplex(hand: List<Card>, leadSuit: Char?, trick: List<Pair<Int, String>>): Card {
        if (leadSuit == null) {
            // Lead: dump safest card (prefer non-counting, lowest).
            val play = hand.filter { !it.counting }.sortedBy { it.rank }
            // The hand must be non-empty, since minBy throws on an empty list.
            return play.firstOrNull() ?: hand.minBy { it.rank }
        }
        val following = hand.filter { it.suit == leadSuit }
        if (following.isNotEmpty()) {
            val cur = trick.mapNotNull { cardFromCode(it.second) }
                .filter { it.suit == leadSuit }.maxOfOrNull { it.rank } ?: 0
            // Shed the highest counting card that still loses the trick, then the highest
            // non-counting card that loses.
            return following.filter { it.counting && it.rank < cur }.maxByOrNull { it.rank }
                ?: following.filter { !it.counting && it.rank < cur }.maxByOrNull { it.rank }
                ?: following.minBy { it.rank }
        }
        val nonCount = hand.filter { !it.counting }
        return if (nonCount.isNotEmpty()) nonCount.maxBy { it.rank } else hand.minBy { it.rank }
    }

    /** AI plays a card in Trix; greedy: prefer a jack to open a suit, else a card with neighbours in hand and a long suit. */
    fun aiPickTrix(hand: List<Card>, playset: Set<String>): Card? {
        val playables = hand.filter { trixCanPlay(playset, it.code()) }
        // null means no card in the hand is legal.
        if (playables.isEmpty()) return null
        fun score(card: Card): Int {
            // A playable jack always wins. Its 100 plus suit length exceeds the largest non-jack
            // score, 7 + 13.
            if (card.rank == J) return 100 + aiPickTrixSuitLen(hand, card.suit)
            var s = 1
            val up = codeOf(card.rank + 1, card.suit)
            val down = codeOf(card.rank - 1, card.suit)
            // An up neighbour sets 4 and a down neighbour adds 3, so both give 7, down alone 4,
            // neither 1.
            if (hand.any { it.code() == up }) s = 4
            if (hand.any { it.code() == down }) s += 3
            s += aiPickTrixSuitLen(hand, card.suit)
            return s
        }
        return playables.maxBy { score(it) }
    }

    private fun aiPickTrixSuitLen(hand: List<Card>, suit: Char) = hand.count { it.suit == suit }

    private fun codeOf(rank: Int, suit: Char) = "${rankToChar(rank)}${suit}"
}
