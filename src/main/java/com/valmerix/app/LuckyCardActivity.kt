/*
 * Runs a memory card game: eight cards hold two copies of each of four emojis in shuffled order,
 * and the player turns them over two at a time. The first tap of a round goes through gameBet, and
 * later taps flip cards directly. Each second flip calls check, which keeps matching pairs face up
 * and green or counts a miss and turns the pair back. Too many misses settles the round with a
 * loss message and resets it, while matching every pair settles it with a multiplier. startReset
 * clears the shared pair state and rebuilds the board for the next round.
 */
package com.valmerix.app

import android.graphics.Color
import android.widget.LinearLayout
import android.widget.TextView

class LuckyCardActivity : BaseBetGameActivity() {
    companion object {
        init {
            // Runs once, when the class is first loaded, to map each Arabic key passed to L10n.t
            // onto its English text.
            L10n.register(mapOf(
                "الذاكرة" to "Memory",
                "الأخطاء: %d/%d" to "Misses: %d/%d",
                "❌ لم يبقَ أخطاء! -%s" to "❌ No misses left! -%s",
                "🎉 كل الأزواج متطابقة! +%s" to "🎉 All pairs! +%s"
            ))
        }
    }

    override fun gameTitle() = L10n.t("الذاكرة")
    override fun gameEmoji() = "🃏"
    override fun gameKey() = "lucky_card"
    override fun layoutId() = R.layout.activity_memory_game

    private lateinit var memoryRows: LinearLayout
    private lateinit var tvMoves: TextView
    private val emojis = arrayOf("🍎","🔥","💎","🐍")
    private val cells = mutableListOf<TextView>()
    private val cellStates = mutableListOf<String>()
    /**
     * Indexed by cell position 0 to 7, which fits the 2×4 grid filled from four emojis used twice
     * each.
     */
    private val matched = BooleanArray(8)
    private var revealedCount = 0
    /**
     * Holds the indices of the face-up cards in the current pair, with -1 for an empty slot, and
     * revealedCount is the next slot to fill.
     */
    private val revealed = IntArray(2) { -1 }
    private var gameActive = false
    private var misses = 0
    /**
     * check ends the round only when misses is greater than this value, so the eighth miss ends
     * it.
     */
    private val maxMisses = 7

    override fun setupGame() {
        memoryRows = findViewById(R.id.memoryRows)
        tvMoves = findViewById(R.id.tvMoves)
        buildBoard()
        startReset()
    }

    private fun startReset() {
        gameActive = false; misses = 0; revealedCount = 0
        revealed[0] = -1; revealed[1] = -1
        tvMoves.text = L10n.t("الأخطاء: %d/%d", 0, maxMisses)
        buildBoard()
    }

    private fun buildBoard() {
        // Spreading the array twice puts each emoji on exactly two cells, and the shuffle decides
        // which cells pair up.
        val pool = listOf(*emojis,*emojis).shuffled()
        cellStates.clear(); cellStates.addAll(pool)
        for (i in 0 until 8) matched[i] = false
        memoryRows.removeAllViews(); cells.clear()
        val dp = resources.displayMetrics
        // Splits the screen width, less 64 px, across four columns; for example, a 1080 px screen
        // gives (1080 - 64) / 4 = 254 px per cell.
        val sz = ((dp.widthPixels - 64f) / 4).toInt()
        val lp = LinearLayout.LayoutParams(sz, sz)
        for (r in 0 until 2) {
            val row = LinearLayout(this); row.orientation = LinearLayout.HORIZONTAL
            memoryRows.addView(row)
            for (c in 0 until 4) {
                // Row 1, column 2 gives index 6, and the click listener captures that index.
                val i = r*4 + c
                val cell = TextView(this).apply {
                    text = "❓"; textSize = 30f; gravity = android.view.Gravity.CENTER
                    isClickable = true
                    background = cardBg(Color.parseColor("#1E2A4A"), 14f)
                    elevation = 6f * dp.density
                    setCam(this)
                }
                val params = LinearLayout.LayoutParams(sz, sz)
                params.marginStart=6; params.marginEnd=6; params.topMargin=6; params.bottomMargin=6
                row.addView(cell, params)
                cells.add(cell)
                cell.setOnClickListener { onCellTap(i) }
            }
        }
    }

    private fun onCellTap(i: Int) {
        if (busy) return
        if (matched[i]) return
        if (revealed[0] == i || revealed[1] == i) return
        // The gameBet callback clears busy, marks the round active and then flips the tapped card.
        if (!gameActive) gameBet { busy=false; gameActive=true; flipCell(i) }
        else flipCell(i)
    }

    private fun flipCell(i: Int) {
        if (revealedCount == 2) return
        cells[i].isEnabled = false
        flip3D(cells[i]) { cells[i].text = cellStates[i] }
        revealed[revealedCount++] = i
        if (revealedCount == 2) check()
    }

    private fun check() {
        val a = revealed[0]; val b = revealed[1]
        // Clears the pair slots before comparing, so the next tap starts a new pair, while the
        // mismatched cards stay disabled until the delayed flip-back.
        revealedCount = 0; revealed[0] = -1; revealed[1] = -1
        if (cellStates[a] == cellStates[b]) {
            matched[a] = true; matched[b] = true
            cells[a].text = cellStates[a]; cells[b].text = cellStates[b]
            cells[a].background = cardBg(Color.parseColor("#14532D"), 14f)
            cells[b].background = cardBg(Color.parseColor("#14532D"), 14f)
            cells[a].isEnabled = false; cells[b].isEnabled = false
            pop3D(cells[a]); pop3D(cells[b])
            GameSoundManager.click()
            if (allMatched()) winGame()
        } else {
            misses++; tvMoves.text = L10n.t("الأخطاء: %d/%d", misses, maxMisses)
            // Returns before the delayed flip-back because startReset rebuilds the whole board.
            if (misses > maxMisses) {
                gameActive = false
                settleRound(1.0, true) {
                    playLose(); tvResult.text=L10n.t("❌ لم يبقَ أخطاء! -%s", formatNum(currentBet)); tvResult.setTextColor(Color.parseColor("#EF4444"))
                    startReset()
                }; return
            }
            cells[a].postDelayed({
                flip3D(cells[a]) { cells[a].text = "❓"; cells[a].background = cardBg(Color.parseColor("#1E2A4A"), 14f) }
                flip3D(cells[b]) { cells[b].text = "❓"; cells[b].background = cardBg(Color.parseColor("#1E2A4A"), 14f) }
                cells[a].isEnabled=true; cells[b].isEnabled=true
            }, 700)
        }
    }

    private fun allMatched() = (0 until 8).all { matched[it] }

    private fun winGame() {
        gameActive = false
        // Multiplier grows with every unused miss
        val mult = 2.0 + (maxMisses - misses) * 0.5
        settleRound(mult) { r ->
            if (r.payout > 0) { playWin(); tvResult.text=L10n.t("🎉 كل الأزواج متطابقة! +%s", formatNum(r.payout)); tvResult.setTextColor(Color.parseColor("#10B981")); floatReward("+${formatNum(r.payout)}") }
            else { playLose(); tvResult.text=L10n.t("❌ لم يبقَ أخطاء! -%s", formatNum(currentBet)); tvResult.setTextColor(Color.parseColor("#EF4444")) }
            // Waits two seconds before resetting so the result text stays on screen.
            tvResult.postDelayed({ startReset() }, 2000)
        }
    }
}
