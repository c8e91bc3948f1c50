/*
 * Runs the Trix card table screen for a room. onCreate reads roomId, displayId and userId from the
 * intent, builds a TrixTableManager with them, and calls enterLobby. enterLobby either hands the
 * room's existing table to EnterLobbyStateListener or shows the create buttons. From then on the
 * manager drives the screen through its Listener callbacks: onState stores the snapshot in st, and
 * render() rebuilds the seats, trick, scores, hand and action buttons from it. Table buttons call
 * manager methods rather than changing st, so the table view changes when the next state arrives.
 * onDestroy leaves a table that is still waiting and detaches the manager, but only if a table was
 * mounted.
 */
package com.valmerix.app

import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.valmerix.rvdb.RvDatabase

/**
 * 🎯 طاولة تركس في الغرفة: الردهة (إنشاء أو انضمام)، المقاعد، الورق في اليد، الأكلة والنقاط.
 * المنطق كله في TrixTableManager؛ هذه الشاشة تعرض حالته وترسل حركات اللاعب.
 */
class TrixActivity : AppCompatActivity(), TrixTableManager.Listener {

    /**
     * Empty when the intent lacks the extra. An empty roomId skips the database lookup and goes
     * straight to table creation.
     */
    internal var roomId = ""
    internal var displayId = ""
    private var userId = ""

    /**
     * Assigned in onCreate before enterLobby runs, so any earlier use throws.
     */
    internal lateinit var manager: TrixTableManager
    /** Last state the manager reported; PtsLineFormatter reads seat names from it. */
    internal var st = TrixTableManager.State()
    /** Set once a table is joined, created or found invalid, so the lobby read acts only once. */
    internal var tableMounted = false

    private lateinit var tvSeats: TextView
    private lateinit var tvTrick: TextView
    private lateinit var tvScores: TextView
    private lateinit var tvLog: TextView
    private lateinit var myHand: LinearLayout
    private lateinit var actions: LinearLayout

    private val db = RvDatabase.getInstance().reference
    /**
     * The create screen's bet button cycles through these values in this order.
     */
    private val betLevels = longArrayOf(1_000L, 5_000L, 10_000L, 50_000L)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        roomId = intent.getStringExtra("roomId") ?: ""
        displayId = intent.getStringExtra("displayId") ?: ""
        userId = intent.getStringExtra("userId") ?: ""
        setContentView(R.layout.activity_trix)

        tvSeats = findViewById(R.id.tvSeats)
        tvTrick = findViewById(R.id.tvTrick)
        tvScores = findViewById(R.id.tvScores)
        tvLog = findViewById(R.id.tvLog)
        myHand = findViewById(R.id.myHand)
        // The action column is built in code and appended to tableFelt, so each render can clear
        // it and fill it again.
        actions = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER }
        findViewById<LinearLayout>(R.id.tableFelt).addView(actions)

        manager = TrixTableManager(this).also {
            it.myDisplayId = displayId
            it.myUid = userId
            // Uses the session name when it is not blank, otherwise the displayId.
            it.myName = AppSession.name()?.takeIf { n -> n.isNotBlank() } ?: displayId
            it.roomId = roomId
        }
        enterLobby()
    }

    /** Joins the room's table when it has a lobby, otherwise offers to create one. */
    private fun enterLobby() {
        if (roomId.isEmpty()) { showHostCreate(); return }
        db.child("rooms").child(roomId).child("trixTableId").get()
            .addOnSuccessListener { snap ->
                val tid = snap.value?.toString().orEmpty()
                // A missing or empty trixTableId means the room has no table. Otherwise the
                // table's state node is read and handled with its id, and a failure of either read
                // goes to EnterLobbyFailureListener.
                if (tid.isEmpty()) showHostCreate()
                else db.child("trixGames").child(tid).child("state").get()
                    .addOnSuccessListener(EnterLobbyStateListener(this, tid))
                    .addOnFailureListener(EnterLobbyFailureListener(this))
            }
            .addOnFailureListener(EnterLobbyFailureListener(this))
    }

    internal fun showHostCreate() {
        tvTrick.text = L10n.t("أنشئ طاولة جديدة — الرهان %d 🪙", manager.bet)
        myHand.removeAllViews()
        actions.removeAllViews()
        addAction(L10n.t("🪙 الرهان: %d", manager.bet)) {
            // indexOf returns -1 for a bet that is not in the list, which makes the next index 0
            // (1,000). From 50,000, (3+1)%4 also wraps to 1,000. The screen is then redrawn so the
            // label shows the new bet.
            manager.bet = betLevels[(betLevels.indexOf(manager.bet) + 1) % betLevels.size]
            showHostCreate()
        }
        // One create button per MODES entry. The mode key goes to the manager, and the label is
        // translated when it is shown.
        for ((mode, label) in MODES) addAction(L10n.t(label)) { createTable(mode) }
    }

    private fun createTable(mode: String) {
        // If push() yields no key, nothing is created and tableMounted stays false.
        val tid = db.child("trixGames").push().key ?: return
        // Set before newTable, so onDestroy detaches the manager even if the activity closes
        // immediately.
        tableMounted = true
        manager.mode = mode
        manager.newTable(tid)
        appendLog(L10n.t("🎯 أنشأت طاولة — الرهان %d 🪙", manager.bet))
    }

    internal fun appendLog(text: String) {
        // The newest line goes on top, blank lines are dropped and only 40 lines are kept, e.g. 40
        // lines plus a new one drops the oldest.
        tvLog.text = (listOf(text) + tvLog.text.lines().filter { it.isNotEmpty() }).take(40).joinToString("\n")
    }

    // ───────── TrixTableManager.Listener (may arrive off the main thread) ─────────
    override fun onState(snap: TrixTableManager.State) = runOnUiThread {
        // Views of a destroyed activity must not be touched, so late states are dropped.
        if (isDestroyed) return@runOnUiThread
        st = snap
        render()
    }

    override fun onMessage(text: String) = runOnUiThread { if (!isDestroyed) appendLog(text) }

    override fun onPayout(result: String) = runOnUiThread {
        if (isDestroyed) return@runOnUiThread
        appendLog(result)
        Toast.makeText(this, result, Toast.LENGTH_LONG).show()
    }

    // ───────── العرض ─────────
    private fun seatName(i: Int) = st.seats.getOrNull(i)?.name?.ifEmpty { null } ?: L10n.t("مقعد %d", i + 1)

    private fun render() {
        val s = st
        // A turn marker only means something in these statuses, so lobby and over draw no ▶.
        val live = s.status == "choose" || s.status == "double" || s.status == "play"
        tvSeats.text = s.seats.mapIndexed { i, seat ->
            (if (live && i == s.turn) "▶ " else "") + SeatLabelFormatter(seat)
        }.joinToString("   ")
        // The Trix contract shows the cards laid out on the table, while other contracts show the
        // current trick. An unknown status leaves the text empty.
        tvTrick.text = when (s.status) {
            "lobby" -> L10n.t("بانتظار اللاعبين — الرهان %d 🪙", s.bet)
            "choose" -> L10n.t("%s يختار الطلب", seatName(s.kingdom))
            "double" -> L10n.t("ضاعف الملك ♥ أو البنات ثم ابدأ اللعب")
            "play" -> "${TrixGame.contractEmoji(s.contract)} ${TrixGame.contractLabel(s.contract)}\n" +
                if (s.contract == TrixGame.CONTRACT_TRIX) playsetText(s) else trickText(s)
            "over" -> L10n.t("🏆 الفائز: %s — %d 🪙", seatName(s.winner), s.payout)
            else -> ""
        }
        tvScores.text = scoresText(s)
        renderHand(s)
        renderActions(s)
    }

    /**
     * A code that TrixGame cannot parse is shown raw instead of as a label.
     */
    private fun trickText(s: TrixTableManager.State): String =
        if (s.trick.isEmpty()) "—"
        else s.trick.joinToString("   ") { "${seatName(it.seat)}: ${TrixGame.cardFromCode(it.code)?.label() ?: it.code}" }

    // الورق المركّب على الطاولة، سطر لكل نوع
    private fun playsetText(s: TrixTableManager.State): String {
        val cards = s.playset.mapNotNull { TrixGame.cardFromCode(it) }
        if (cards.isEmpty()) return "—"
        // One line per suit in TrixGame.SUITS order with ranks ascending. Suits with no cards
        // produce no line, and codes that fail to parse are skipped.
        return TrixGame.SUITS.mapNotNull { suit ->
            cards.filter { it.suit == suit }.sortedBy { it.rank }.takeIf { it.isNotEmpty() }
                ?.joinToString(" ") { it.label() }
        }.joinToString("\n")
    }

    /**
     * Sections appear in this order: totals, this contract's scores, results, bet lines,
     * settlement lines. An empty section adds nothing.
     */
    private fun scoresText(s: TrixTableManager.State): String {
        val lines = ArrayList<String>()
        if (s.totals.isNotEmpty())
            lines += L10n.t("المجموع: %s", s.totals.entries.sortedWith(ScoreDescComparator()).joinToString("  ·  ", transform = PtsLineFormatter(this)))
        if (s.contractScores.isNotEmpty())
            lines += L10n.t("هذا الطلب: %s", s.contractScores.entries.sortedWith(ScoreDescComparator()).joinToString("  ·  ", transform = PtsLineFormatter(this)))
        lines.addAll(s.results)
        for (b in s.betInfos.sortedWith(BetSeatComparator()))
            // Arguments are the bet, then prevBalance, then newBalance, in that order.
            lines += if (b.ok) L10n.t("🪙 %s: -%d (%d ← %d)", b.name, b.bet, b.prevBalance, b.newBalance)
                     else L10n.t("⚠️ %s: لم يُخصم الرهان", b.name)
        for (r in s.settlement.sortedWith(SettlementSeatComparator()))
            lines += L10n.t("%s %s: %d (%d ← %d)", if (r.won) "🏆" else "➖", r.name, r.amount, r.prevBalance, r.newBalance)
        return lines.joinToString("\n")
    }

    private fun renderHand(s: TrixTableManager.State) {
        myHand.removeAllViews()
        // mySeat below 0 means not seated, so myTurn is false and no card is playable during play.
        val me = manager.mySeat
        val hand = manager.myHand().mapNotNull { TrixGame.cardFromCode(it) }
            .sortedWith(compareBy({ TrixGame.SUITS.indexOf(it.suit) }, { it.rank }))
        val myTurn = s.status == "play" && me >= 0 && s.turn == me
        val led = s.leadSuit.firstOrNull()
        // Follow-suit rule: the led suit is forced only when the hand holds it. With no led card
        // or no card of that suit, any card is legal.
        val mustFollow = led != null && hand.any { it.suit == led }
        val dp = resources.displayMetrics.density
        for (c in hand) {
            // In Trix, legality comes from trixCanPlay given the cards already laid out. In
            // double, the K♥ and queens are enabled whether or not it is this player's turn. Every
            // other status disables all cards.
            val legal = when (s.status) {
                "play" -> myTurn && if (s.contract == TrixGame.CONTRACT_TRIX) TrixGame.trixCanPlay(s.playset.toSet(), c.code())
                                    else !mustFollow || c.suit == led
                "double" -> c.isKingHeart || c.isQueen
                else -> false
            }
            val b = Button(this).apply {
                text = c.label()
                isAllCaps = false
                textSize = 18f
                setTextColor(if (c.isRed) Color.parseColor("#C62828") else Color.BLACK)
                setBackgroundColor(if (legal) Color.WHITE else Color.parseColor("#9E9E9E"))
                isEnabled = legal
                // The click uses the status s this hand was drawn with, so a button from an older
                // render still picks double or play by that status.
                setOnClickListener { if (s.status == "double") manager.doubleCard(c.code()) else manager.playCard(c.code()) }
            }
            // Cards are a fixed 52×72 dp with a 4 dp gap, e.g. 156×216 px at density 3.
            myHand.addView(b, LinearLayout.LayoutParams((52 * dp).toInt(), (72 * dp).toInt()).apply { marginEnd = (4 * dp).toInt() })
        }
    }

    private fun renderActions(s: TrixTableManager.State) {
        actions.removeAllViews()
        val me = manager.mySeat
        when (s.status) {
            "lobby" -> when {
                // The host check comes first, so the host gets start and never leave. An unseated
                // player gets join, and a seated non-host gets leave.
                s.host == displayId -> addAction(L10n.t("🚀 ابدأ المباراة")) { manager.hostStartGame() }
                s.seats.none { it.displayId == displayId } -> addAction(L10n.t("👤 انضم إلى الطاولة")) { manager.joinTable() }
                else -> addAction(L10n.t("🚪 غادر الطاولة")) { manager.leaveTable() }
            }
            "choose" -> if (me >= 0 && me == s.kingdom) {
                // Only the kingdom seat gets buttons. Of the complex and Trix contracts, the one
                // this seat already used is shown disabled.
                val used = manager.contractUsedBy(me)
                for (c in listOf(TrixGame.CONTRACT_COMPLEX, TrixGame.CONTRACT_TRIX))
                    addAction("${TrixGame.contractEmoji(c)} ${TrixGame.contractLabel(c)}", c != used) { manager.chooseContract(c) }
            }
            "double" -> if (me >= 0 && s.doubleDone[me] != true) addAction(L10n.t("ابدأ اللعب")) { manager.startPlaying() }
            "play" -> if (s.contract == TrixGame.CONTRACT_TRIX && me >= 0 && s.turn == me) addAction(L10n.t("⏭ تمرير")) { manager.passTrix() }
            "over" -> addAction(L10n.t("🆕 طاولة جديدة")) { showHostCreate() }
        }
    }

    private fun addAction(label: String, enabled: Boolean = true, onClick: () -> Unit) {
        actions.addView(Button(this).apply {
            text = label
            isAllCaps = false
            isEnabled = enabled
            setOnClickListener { onClick() }
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))
    }

    override fun onDestroy() {
        super.onDestroy()
        // Only a table still in lobby is left on exit, while a started game keeps the seat. The
        // manager is detached in both cases.
        if (tableMounted) {
            if (st.status == "lobby") manager.leaveTable()
            manager.detach()
        }
    }

    companion object {
        /** Table modes of TrixTableManager.create, with their labels. */
        private val MODES = listOf(
            "cpu3" to "🤖 ضد 3 بوتات",
            "cpu1" to "🤖 ضد بوت واحد",
            "2p" to "👥 لاعبان",
            "4p" to "👥 4 لاعبين"
        )

        /**
         * The MODES labels and every L10n.t key above need these pairs registered before the
         * create screen is drawn.
         */
        init {
            L10n.register(mapOf(
                "أنشئ طاولة جديدة — الرهان %d 🪙" to "Create a new table — bet %d 🪙",
                "🪙 الرهان: %d" to "🪙 Bet: %d",
                "🎯 أنشأت طاولة — الرهان %d 🪙" to "🎯 Table created — bet %d 🪙",
                "مقعد %d" to "Seat %d",
                "بانتظار اللاعبين — الرهان %d 🪙" to "Waiting for players — bet %d 🪙",
                "%s يختار الطلب" to "%s is choosing the contract",
                "ضاعف الملك ♥ أو البنات ثم ابدأ اللعب" to "Double the K♥ or queens, then start playing",
                "🏆 الفائز: %s — %d 🪙" to "🏆 Winner: %s — %d 🪙",
                "المجموع: %s" to "Totals: %s",
                "هذا الطلب: %s" to "This contract: %s",
                "⚠️ %s: لم يُخصم الرهان" to "⚠️ %s: bet not taken",
                "🚀 ابدأ المباراة" to "🚀 Start the match",
                "👤 انضم إلى الطاولة" to "👤 Join the table",
                "🚪 غادر الطاولة" to "🚪 Leave the table",
                "ابدأ اللعب" to "Start playing",
                "⏭ تمرير" to "⏭ Pass",
                "🆕 طاولة جديدة" to "🆕 New table",
                "🤖 ضد 3 بوتات" to "🤖 Against 3 bots",
                "🤖 ضد بوت واحد" to "🤖 Against 1 bot",
                "👥 لاعبان" to "👥 Two players",
                "👥 4 لاعبين" to "👥 Four players"
            ))
        }
    }
}
