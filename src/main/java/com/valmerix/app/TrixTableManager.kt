/*
 * Runs a shared card table whose whole state lives in one realtime-database node,
 * `trixGames/<id>/state`. Every device listens to that node and rebuilds `State` from each
 * snapshot. Only the host device applies the rules: it mutates `State`, then writes it back whole.
 * Guests push their actions as entries under `moves`; the host dispatches each entry by its `"t"`
 * field and deletes it. Each host write posts `hostStep`, which plays computer seats, closes the
 * doubling window and picks contracts for bots. Devices also watch the host's online flag and can
 * take over hosting through a transaction on the `host` field.
 */
package com.valmerix.app

import android.os.Handler
import android.os.Looper
import com.valmerix.rvdb.ChildEventListener
import com.valmerix.rvdb.DataSnapshot
import com.valmerix.rvdb.DatabaseError
import com.valmerix.rvdb.DatabaseReference
import com.valmerix.rvdb.MutableData
import com.valmerix.rvdb.RvDatabase
import com.valmerix.rvdb.ServerValue
import com.valmerix.rvdb.Transaction
import com.valmerix.rvdb.ValueEventListener
import kotlin.random.Random

/** ════════════════════════════════════════════════════════════════════
 *  إدارة طاولة الأكلة — مصدر الحقيقة واحد (قاعدة البيانات).
 *  الجهاز المضيف يُشغّل المنطق كاملاً ويكتب الحالة؛ الباقون يقرؤون
 *  ويرسلون حركاتهم كأحداث في /moves لينفّذها المضيف.
 *  ════════════════════════════════════════════════════════════════════ */
class TrixTableManager(internal val listener: Listener) {

    /**
     * Callbacks to the UI. `onState` fires after every restored snapshot and after every host
     * write. `onMessage` carries short notices, including rejected moves. `onPayout` is called
     * here when a computer seat wins the match.
     */
    interface Listener {
        fun onState(snap: State)
        fun onMessage(text: String)
        fun onPayout(result: String)
    }

    /**
     * An empty `displayId` marks a free seat; every occupancy count in this class tests exactly
     * that. The `computer` flag is stored in the database as "c" = "1" or "0".
     */
    data class Seat(var displayId: String = "", var name: String = "", var uid: String = "",
                    var computer: Boolean = false)

    /**
     * Mirrors the database node field for field. `hands` holds one comma-joined string of card
     * codes per seat index. `contracts` holds two slots per occupied seat. `doubles` maps a card
     * code to the seat that doubled it. The seat-keyed maps are written with string keys and
     * parsed back to Int on restore.
     */
    data class State(
        var status: String = "lobby",
        var host: String = "",
        var bet: Long = 0,
        var seats: MutableList<Seat> = mutableListOf(),
        var contracts: MutableList<String> = mutableListOf(),
        var contractIdx: Int = 0,
        var contract: String = "",
        var kingdom: Int = 0,
        var lead: Int = 0,
        var turn: Int = -1,
        var trick: MutableList<TrickPlay> = mutableListOf(),
        var trickCount: Int = 0,
        var handSize: Int = 0,
        var leadSuit: String = "",
        var hands: MutableList<String> = mutableListOf(),   // لكل مقعد: أكواد مفصولة بفاصلة
        var playset: MutableList<String> = mutableListOf(),
        var doubles: MutableMap<String, Int> = mutableMapOf(),
        var finishes: MutableList<Int> = mutableListOf(),
        var contractScores: MutableMap<Int, Int> = mutableMapOf(),
        var totals: MutableMap<Int, Int> = mutableMapOf(),
        var doubleDone: MutableMap<Int, Boolean> = mutableMapOf(),   // من نقر "ابدأ اللعب"
        var results: MutableList<String> = mutableListOf(),
        var winner: Int = -1,
        var payout: Long = 0,
        var betInfos: MutableList<BetInfo> = mutableListOf(),     // خصم الرهن — لكل جهاز
        var settlement: MutableList<SettlementRow> = mutableListOf() // تسوية الجولة — لكل جهاز
    )

    /**
     * One card placed into the current trick, stored as {s, c}.
     */
    data class TrickPlay(val seat: Int, val code: String)
    /**
     * Outcome of deducting the stake from one human seat. When `ok` is false, `prevBalance` and
     * `newBalance` are recorded as 0.
     */
    data class BetInfo(var seat: Int = -1, var displayId: String = "", var name: String = "",
                       var bet: Long = 0, var prevBalance: Long = 0, var newBalance: Long = 0,
                       var ok: Boolean = false)
    /**
     * One line of the end-of-match settlement. `amount` is negative for a human whose stake was
     * taken, and 0 if the deduction had failed.
     */
    data class SettlementRow(var seat: Int = -1, var displayId: String = "", var name: String = "",
                             var won: Boolean = false, var amount: Long = 0,
                             var prevBalance: Long = 0, var newBalance: Long = 0, var ok: Boolean = false)

    /**
     * Database root; every path used here is built under `trixGames/<tableId>` or
     * `rooms/<roomId>`.
     */
    private val db = RvDatabase.getInstance().getReference()
    private val rnd = Random.Default
    var tableId = ""
    private var tableRef: DatabaseReference? = null
    private var stateRef: DatabaseReference? = null
    private var moveRef: DatabaseReference? = null
    private var stateListener: ValueEventListener? = null
    private var moveListener: ChildEventListener? = null
    /**
     * Main-looper handler. `hostStep`, bot moves, bet callbacks and host watching all run through
     * it, so they never run concurrently with each other.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Set once this device takes the host role. The state listener fires on every change, so
     * without this flag it would attach the move listener and kick off `hostStep` again each time.
     */
    private var hostClaimed = false
    /**
     * True while stake deductions are outstanding; it makes a second `hostStartGame` call a no-op.
     */
    private var betsPending = false
    /**
     * Set by `detach` so that an already-scheduled `watchHost` callback does nothing afterwards.
     */
    private var detached = false

    // الإعداد قبل إنشاء الطاولة
    var mode = "cpu3"   // cpu3 | cpu1 | 2p | 4p
    /**
     * `mode` and `bet` are read only by `create`: `mode` picks the seat layout, and `bet` is
     * copied into `state.bet`.
     */
    var bet = 10_000L

    var myDisplayId = ""
    var myName = ""
    var myUid = ""
    var roomId = ""

    /**
     * The move handlers run only from the move listener or from local actions taken while this is
     * true.
     */
    internal var isHost = false
    var mySeat = -1
    internal var state = State()

    // ───────── الإنشاء والانضمام ─────────
    fun newTable(tid: String) {
        // Listeners from a previous table must be removed first, or their snapshots would keep
        // overwriting the fresh `State`. Resetting `hostClaimed` and `isHost` lets the next
        // snapshot decide hosting again.
        detach()
        hostClaimed = false
        isHost = false
        watching = false
        state = State()
        create(tid)
    }

    /**
     * `roomId` must already be set, because the table id is recorded under
     * `rooms/<roomId>/trixTableId`. The creator always sits at index 0 and becomes `host`. For
     * example, mode "2p" gives two seats, the second blank until `handleJoin` fills it; an unknown
     * mode gives four seats. `writeState` runs while `isHost` is still false, so its posted
     * `hostStep` returns at once. Hosting is claimed when `start`'s listener sees seat 0's uid
     * equal to `myUid`.
     */
    fun create(tid: String) {
        tableId = tid
        tableRef = db.child("trixGames").child(tid)
        stateRef = tableRef!!.child("state")
        state.host = myDisplayId
        state.bet = bet
        val seats = mutableListOf<Seat>()
        when (mode) {
            "cpu3" -> {
                seats.add(Seat(myDisplayId, myName, myUid))
                seats.add(Seat("cpu2", "بوت ذكي", computer = true))
                seats.add(Seat("cpu3", "بوت شاطر", computer = true))
                seats.add(Seat("cpu4", "بوت محترف", computer = true))
            }
            "cpu1" -> {
                seats.add(Seat(myDisplayId, myName, myUid))
                seats.add(Seat("cpu1", "كمبيوتر", computer = true))
            }
            "2p" -> {
                seats.add(Seat(myDisplayId, myName, myUid))
                seats.add(Seat())
            }
            else -> {
                seats.add(Seat(myDisplayId, myName, myUid))
                seats.add(Seat()); seats.add(Seat()); seats.add(Seat())
            }
        }
        state.seats = seats
        writeState()
        db.child("rooms").child(roomId).child("trixTableId").setValue(tid)
        start(tid)
    }

    /**
     * Resets `detached` and attaches the state listener. Each snapshot fully replaces `state`,
     * including on the host, which receives its own writes back.
     */
    fun start(tid: String) {
        detached = false
        tableId = tid
        tableRef = db.child("trixGames").child(tid)
        stateRef = tableRef!!.child("state")
        stateListener = object : ValueEventListener {
            override fun onDataChange(snap: DataSnapshot) {
                restore(snap)
                resolveSeats()
                // ترقية هذا الجهاز إن كان صاحب مقعد المضيف
                val hostSeat = state.seats.indexOfFirst { it.displayId == state.host }
                // This device is host only if the seat whose `displayId` equals `state.host`
                // carries this device's uid. A matching display id alone is not enough.
                val iAmHost = hostSeat >= 0 && myUid.isNotEmpty() && hostSeat < state.seats.size &&
                              state.seats[hostSeat].uid == myUid
                if (iAmHost && !hostClaimed) {
                    hostClaimed = true
                    isHost = true
                    attachMoveListener()
                    handler.post { hostStep() }
                } else if (!iAmHost) {
                    isHost = false
                    watchHost()    // مراقبة وجود المضيف
                }
                listener.onState(state)
            }
            // Cancellation is ignored; no re-attach is attempted.
            override fun onCancelled(e: DatabaseError) {}
        }
        stateRef!!.addValueEventListener(stateListener!!)
    }

    /**
     * Guest path. The seat is -1 because the guest has none yet, and the host's `handleJoin` picks
     * one. This needs `tableRef` to be set by `start` first, and it also publishes this device's
     * online flag.
     */
    fun joinTable() {
        if (myDisplayId.isEmpty()) return
        val m = HashMap<String, Any>()
        m["s"] = -1; m["t"] = "join"; m["d"] = myDisplayId; m["n"] = myName; m["u"] = myUid
        m["ts"] = ServerValue.TIMESTAMP
        tableRef!!.child("moves").push().setValue(m)
        setOnline(true)
    }

    // ───────── قراءة الحالة ─────────
    private fun restore(snap: DataSnapshot) {
        // Builds a brand-new `State` instead of patching the old one. Every value is read through
        // `toString`, so numbers stored as Long or as text parse alike. Missing or unparsable
        // fields fall back to 0, "", -1 for `turn` and `winner`, and "lobby" for `status`.
        fun g(k: String) = snap.child(k).getValue()?.toString() ?: ""
        fun gl(k: String) = g(k).toLongOrNull() ?: 0L
        fun gi(k: String) = g(k).toIntOrNull() ?: 0
        val s = State()
        s.status = g("status").ifEmpty { "lobby" }
        s.host = g("host")
        s.bet = gl("bet")
        s.contract = g("contract")
        s.contractIdx = gi("contractIdx")
        s.kingdom = gi("kingdom")
        s.lead = gi("lead")
        s.turn = g("turn").toIntOrNull() ?: -1
        s.trickCount = gi("trickCount")
        s.handSize = gi("handSize")
        s.leadSuit = g("leadSuit")
        s.winner = g("winner").toIntOrNull() ?: -1
        s.payout = gl("payout")
        snap.child("seats").children.forEach {
            s.seats.add(Seat(
                it.child("d").getValue()?.toString() ?: "",
                it.child("n").getValue()?.toString() ?: "",
                it.child("u").getValue()?.toString() ?: "",
                it.child("c").getValue()?.toString() == "1"))
        }
        s.contracts = decodeContracts(g("contracts"))
        snap.child("hands").children.forEach { s.hands.add(it.getValue()?.toString() ?: "") }
        s.playset = splitList(g("playset"))
        // Stored as a comma string; empty and non-numeric parts are dropped.
        s.finishes = g("finishes").split(",").filter { it.isNotEmpty() }.mapNotNull { it.toIntOrNull() }.toMutableList()
        snap.child("trick").children.forEach {
            val se = it.child("s").getValue()?.toString()?.toIntOrNull() ?: -1
            val c = it.child("c").getValue()?.toString() ?: ""
            // A trick entry with a missing or unparsable seat is skipped.
            if (se >= 0) s.trick.add(TrickPlay(se, c))
        }
        snap.child("doubles").children.forEach {
            s.doubles[it.key ?: ""] = it.getValue()?.toString()?.toIntOrNull() ?: 0
        }
        snap.child("contractScores").children.forEach {
            s.contractScores[it.key?.toIntOrNull() ?: 0] = it.getValue()?.toString()?.toIntOrNull() ?: 0
        }
        snap.child("totals").children.forEach {
            s.totals[it.key?.toIntOrNull() ?: 0] = it.getValue()?.toString()?.toIntOrNull() ?: 0
        }
        snap.child("doubleDone").children.forEach {
            s.doubleDone[it.key?.toIntOrNull() ?: 0] = it.getValue()?.toString() == "1"
        }
        snap.child("results").children.forEach { s.results.add(it.getValue()?.toString() ?: "") }
        snap.child("betInfos").children.forEach {
            s.betInfos.add(BetInfo(
                it.child("seat").getValue()?.toString()?.toIntOrNull() ?: -1,
                it.child("d").getValue()?.toString() ?: "",
                it.child("n").getValue()?.toString() ?: "",
                it.child("bet").getValue()?.toString()?.toLongOrNull() ?: 0L,
                it.child("prev").getValue()?.toString()?.toLongOrNull() ?: 0L,
                it.child("new").getValue()?.toString()?.toLongOrNull() ?: 0L,
                it.child("ok").getValue()?.toString() == "1"))
        }
        snap.child("settlement").children.forEach {
            s.settlement.add(SettlementRow(
                it.child("seat").getValue()?.toString()?.toIntOrNull() ?: -1,
                it.child("d").getValue()?.toString() ?: "",
                it.child("n").getValue()?.toString() ?: "",
                it.child("won").getValue()?.toString() == "1",
                it.child("amt").getValue()?.toString()?.toLongOrNull() ?: 0L,
                it.child("prev").getValue()?.toString()?.toLongOrNull() ?: 0L,
                it.child("new").getValue()?.toString()?.toLongOrNull() ?: 0L,
                it.child("ok").getValue()?.toString() == "1"))
        }
        state = s
    }

    /**
     * An empty string yields an empty list, because empty parts are filtered out.
     */
    private fun splitList(str: String): MutableList<String> =
        str.split(",").filter { it.isNotEmpty() }.toMutableList()
    private fun encodeList(l: List<String>) = l.joinToString(",")
    // العقد الفارغ يُكتب «-»؛ فاصل العقود فاصلة
    private fun encodeContracts(l: List<String>) = l.joinToString(",") { if (it.isEmpty()) "-" else it }
    /**
     * Unset contract slots are written as "-" so that each slot keeps a position. For example,
     * ["complex","","",""] becomes "complex,-,-,-" and decodes back to four slots. Without the
     * marker, the empty entries would be filtered out and the slots of later seats would shift.
     */
    private fun decodeContracts(str: String): MutableList<String> {
        if (str.isEmpty()) return mutableListOf()
        return str.split(",").filter { it.isNotEmpty() }.map { if (it == "-") "" else it }.toMutableList()
    }

    // ───────── الكتابة (مضيف فقط) ─────────
    private fun ensureContractSlots() {
        // Pads `contracts` to two slots per occupied seat and never shrinks it. For example, 3
        // occupied seats with 4 slots pads to 6.
        val occ = state.seats.count { it.displayId.isNotEmpty() }
        while (state.contracts.size < occ * 2) state.contracts.add("")
    }

    /**
     * Does nothing until `stateRef` is set. Serializes the entire `State` and writes it with one
     * `setValue`. Booleans go out as "1"/"0" strings because `restore` compares them with == "1".
     * It then notifies the UI without waiting for the echo, and posts `hostStep`. That post is
     * what keeps the automatic engine moving after every change.
     */
    internal fun writeState() {
        val ref = stateRef ?: return
        val m = HashMap<String, Any>()
        m["status"] = state.status
        m["host"] = state.host
        m["bet"] = state.bet
        m["contract"] = state.contract
        m["contractIdx"] = state.contractIdx
        m["kingdom"] = state.kingdom
        m["lead"] = state.lead
        m["turn"] = state.turn
        m["trickCount"] = state.trickCount
        m["handSize"] = state.handSize
        m["leadSuit"] = state.leadSuit
        m["winner"] = state.winner
        m["payout"] = state.payout
        m["contracts"] = encodeContracts(state.contracts)
        m["hands"] = state.hands
        m["playset"] = encodeList(state.playset)
        m["finishes"] = state.finishes.joinToString(",")
        val seats = state.seats.map { s ->
            val h = HashMap<String, String>()
            h["d"] = s.displayId; h["n"] = s.name; h["u"] = s.uid; h["c"] = if (s.computer) "1" else "0"
            h
        }
        m["seats"] = seats
        val trick = state.trick.map { val h = HashMap<String, Any>(); h["s"] = it.seat; h["c"] = it.code; h }
        m["trick"] = trick
        m["doubles"] = state.doubles
        // Database keys are strings, so seat indices are stringified here and parsed back with
        // `toIntOrNull` in `restore`.
        m["contractScores"] = state.contractScores.mapKeys { it.key.toString() }
        m["totals"] = state.totals.mapKeys { it.key.toString() }
        m["doubleDone"] = state.doubleDone.mapKeys { it.key.toString() }.mapValues { if (it.value) "1" else "0" }
        m["results"] = state.results
        m["betInfos"] = state.betInfos.map {
            val h = HashMap<String, Any>(); h["seat"] = it.seat; h["d"] = it.displayId; h["n"] = it.name
            h["bet"] = it.bet; h["prev"] = it.prevBalance; h["new"] = it.newBalance
            h["ok"] = if (it.ok) "1" else "0"; h
        }
        m["settlement"] = state.settlement.map {
            val h = HashMap<String, Any>(); h["seat"] = it.seat; h["d"] = it.displayId; h["n"] = it.name
            h["won"] = if (it.won) "1" else "0"; h["amt"] = it.amount
            h["prev"] = it.prevBalance; h["new"] = it.newBalance; h["ok"] = if (it.ok) "1" else "0"
            h
        }
        ref.setValue(m)
        listener.onState(state)
        handler.post { hostStep() }
    }

    /**
     * Host only. Each move entry is flattened to a string map and routed by type. Unknown types
     * fall through the `when` and are still deleted, so every entry is consumed exactly once by
     * this host.
     */
    private fun attachMoveListener() {
        moveRef = tableRef!!.child("moves")
        moveListener = object : ChildEventListener {
            override fun onChildAdded(snap: DataSnapshot, prev: String?) {
                val p = HashMap<String, String>()
                snap.children.forEach { p[it.key ?: ""] = it.getValue()?.toString() ?: "" }
                when (p["t"] ?: "") {
                    "join" -> handleJoin(p)
                    "leave" -> handleLeave(p)
                    "play" -> handlePlay(p)
                    "pass" -> handlePass(p)
                    "double" -> handleDouble(p)
                    "start" -> handleDoubleStart(p)
                    "contract" -> handleContract(p)
                }
                snap.ref.removeValue()  // استهلاك الحدث
            }
            override fun onChildChanged(snap: DataSnapshot, prev: String?) {}
            override fun onChildMoved(snap: DataSnapshot, prev: String?) {}
            override fun onChildRemoved(snap: DataSnapshot) {}
            override fun onCancelled(e: DatabaseError) {}
        }
        moveRef!!.addChildEventListener(moveListener!!)
    }

    /**
     * Prefers matching by uid and falls back to `displayId`. The result is -1 if neither matches,
     * and `myHand` then returns an empty list.
     */
    private fun resolveSeats() {
        mySeat = -1
        if (myUid.isNotEmpty()) mySeat = state.seats.indexOfFirst { it.uid == myUid }
        if (mySeat < 0) mySeat = state.seats.indexOfFirst { it.displayId == myDisplayId }
    }

    // ───────── معالجات الأحداث (مضيف فقط) ─────────
    private fun handleJoin(p: HashMap<String, String>) {
        // Joins are accepted only in the lobby. The seat search order is: the same uid (a rejoin),
        // the same `displayId`, then the first blank non-computer seat; computer seats are never
        // taken. For example, seats [host, blank, blank, blank] put a new player at index 1, shown
        // to users as seat 2.
        if (state.status != "lobby") { listener.onMessage("الطاولة بدأت اللعب — ما في مجال للدخول"); return }
        val d = p["d"] ?: myDisplayId; val n = p["n"] ?: myName; val u = p["u"] ?: myUid
        var idx = if (u.isNotEmpty()) state.seats.indexOfFirst { it.uid == u } else -1
        if (idx < 0) idx = state.seats.indexOfFirst { it.displayId == d }
        if (idx < 0) idx = state.seats.indexOfFirst { it.displayId.isEmpty() && !it.computer }
        if (idx < 0) { listener.onMessage("الطاولة ممتلئة"); return }
        state.seats[idx].apply { displayId = d; name = n; uid = u; computer = false }
        listener.onMessage("👤 $n دخل الطاولة (مقعد ${idx + 1})")
        writeState()
    }

    /**
     * Allowed only in the lobby or after the match is over. The host's own seat is never vacated.
     * The seat is replaced by a blank `Seat`, which also clears any computer flag.
     */
    private fun handleLeave(p: HashMap<String, String>) {
        val s = p["s"]?.toIntOrNull() ?: return
        if (state.status != "lobby" && state.status != "over") return
        if (s in state.seats.indices && state.seats[s].displayId != state.host) {
            state.seats[s] = Seat(); writeState()
        }
    }

    /**
     * Checks in order: status, turn, and that the card is in the seat's hand. In trix,
     * `TrixGame.trixCanPlay` judges the card against the set already played. Otherwise, a player
     * holding any card of the led suit must play that suit; suits are compared as strings because
     * `leadSuit` is stored as text. A rejection only posts a message and leaves `state` untouched.
     */
    private fun handlePlay(p: HashMap<String, String>) {
        if (state.status != "play") return
        val seat = p["s"]?.toIntOrNull() ?: -1
        if (seat != state.turn) return
        val code = p["c"] ?: ""
        val hand = handOf(seat)
        if (!hand.contains(code)) { listener.onMessage("ورقة غير موجودة"); return }
        if (state.contract == "trix") {
            if (!TrixGame.trixCanPlay(state.playset.toSet(), code)) { listener.onMessage("حركة غير قانونية"); return }
            applyTrixPlay(seat, code)
        } else {
            if (state.leadSuit.isNotEmpty()) {
                val ld = state.leadSuit
                val card = TrixGame.cardFromCode(code)
                val followsSuit = hand.any { TrixGame.cardFromCode(it)?.suit.toString() == ld }
                if (followsSuit && card?.suit.toString() != ld) {
                    listener.onMessage("لازم تلعب من نفس الطلب"); return
                }
            }
            applyComplexPlay(seat, code)
        }
    }

    /**
     * A pass is accepted only in trix, only on the passer's turn, and only when `trixLegal` finds
     * no playable card in that hand.
     */
    private fun handlePass(p: HashMap<String, String>) {
        if (state.status != "play" || state.contract != "trix") return
        val seat = p["s"]?.toIntOrNull() ?: -1
        if (seat != state.turn) return
        if (TrixGame.trixLegal(handOf(seat), state.playset.toSet()).isNotEmpty()) {
            listener.onMessage("عندك ورق يقدر يتركّب"); return
        }
        nextTurn()
    }

    /**
     * Records doubling only during the "double" status. Only cards flagged `isKingHeart` or
     * `isQueen` qualify, and only if they are in the sender's hand. Doubling the same card again
     * simply overwrites the entry.
     */
    private fun handleDouble(p: HashMap<String, String>) {
        if (state.status != "double") return
        val seat = p["s"]?.toIntOrNull() ?: -1
        val code = p["c"] ?: return
        val card = TrixGame.cardFromCode(code) ?: return
        if (!card.isKingHeart && !card.isQueen) return
        if (!handOf(seat).contains(code)) return
        state.doubles[code] = seat
        writeState()
    }

    // زر ابدأ اللعب — الجولة تبدأ فقط بعدما يضغطه صاحب كل مقعد بشري
    private fun handleDoubleStart(p: HashMap<String, String>) {
        // Marks the seat as ready. The "double" branch of `hostStep` switches to play only once
        // every occupied human seat has this flag.
        if (state.status != "double") return
        val seat = p["s"]?.toIntOrNull() ?: -1
        state.doubleDone[seat] = true
        writeState()
    }

    /**
     * Only the `kingdom` seat may name a contract, and only during "choose". The choice must be
     * "complex" or "trix". Because each seat owns two slots, naming the same contract twice is
     * refused with a message pointing to the other one. The chosen value fills the current slot,
     * and `acceptContract` starts play.
     */
    private fun handleContract(p: HashMap<String, String>) {
        if (state.status != "choose") return
        val seat = p["s"]?.toIntOrNull() ?: -1
        if (seat != state.kingdom) { listener.onMessage("ليس دورك باختيار الطلب"); return }
        val c = p["c"] ?: return
        if (c != "complex" && c != "trix") return
        // قاعدة: كل لاعب يختار كل طلب مرة واحدة فقط
        if (contractAlreadyNamed(seat, c)) {
            val other = if (c == "complex") "trix" else "complex"
            listener.onMessage("❌ عيّنت هذا الطلب مسبقاً — لازم هالمرة ${TrixGame.contractLabel(other)}")
            return
        }
        ensureContractSlots()
        if (state.contractIdx in state.contracts.indices) {
            state.contracts[state.contractIdx] = c
            acceptContract(c)
        }
    }

    // ───────── محرك الحكم التلقائي (المضيف) ─────────
    private fun hostStep() {
        // Non-host devices also post this from `writeState`, so the guard is what makes it
        // host-only. The branch taken depends on `state.status`.
        if (!isHost) return
        when (state.status) {
            "play" -> {
                // دور البوت يُلعب تلقائياً بعد ثانية
                if (state.turn in state.seats.indices && isComputer(state.turn)) {
                    handler.postDelayed({
                        // Everything is re-checked when the timer fires, because during that
                        // second a new snapshot may have changed the turn or status, or the host
                        // role may have been lost.
                        if (isHost && state.status == "play" && state.turn in state.seats.indices && isComputer(state.turn)) {
                            if (state.contract == "trix") cpuTrix() else cpuComplex()
                        }
                    }, 1000)
                }
            }
            "double" -> {
                // نافذة القيادة: كل بوت ينقر ابدأ اللعب تلقائياً، والجولة تبدأ فقط
                // عندما يضغط "ابدأ اللعب" صاحب كل مقعد بشري
                var allDone = true
                // Empty seats are skipped. A bot that is not yet ready calls `cpuDouble`, which
                // writes state and so posts another `hostStep`; the switch to play therefore
                // happens on a later pass. For example, with 1 human and 3 bots, the bots become
                // ready at once and the table then waits for the human's start.
                for (i in state.seats.indices) {
                    if (state.seats[i].displayId.isEmpty()) continue
                    if (isComputer(i)) {
                        if (state.doubleDone[i] != true) { cpuDouble(i); allDone = false }
                    } else if (state.doubleDone[i] != true) {
                        allDone = false
                    }
                }
                if (allDone) {
                    state.status = "play"
                    listener.onMessage("بدأ اللعب 🔥")
                    writeState()
                }
            }
            "choose" -> {
                // Acts only when the current slot is still empty and the kingdom seat is a bot.
                // The slot is filled in memory immediately, so `hostStep` passes triggered by
                // other writes see it filled and don't pick again during the 900 ms delay before
                // `acceptContract`.
                ensureContractSlots()
                if (state.contractIdx in state.contracts.indices && state.contracts[state.contractIdx].isEmpty()) {
                    val k = state.kingdom
                    if (isComputer(k)) {
                        val hand = handOf(k).mapNotNull { TrixGame.cardFromCode(it) }
                        var c = TrixGame.aiPickContract(hand)
                        if (contractAlreadyNamed(k, c))       // قاعدة التناوب — الثاني إجباري
                            c = if (c == "complex") "trix" else "complex"
                        state.contracts[state.contractIdx] = c
                        handler.postDelayed({ acceptContract(c) }, 900)
                    }
                }
            }
        }
    }

    /**
     * False for any out-of-range seat, including -1.
     */
    private fun isComputer(seat: Int) = seat in state.seats.indices && state.seats[seat].computer

    /**
     * A bot doubles every eligible card it holds, then marks itself ready; the write triggers the
     * next `hostStep` pass.
     */
    private fun cpuDouble(seat: Int) {
        for (code in handOf(seat)) {
            val card = TrixGame.cardFromCode(code) ?: continue
            if (card.isKingHeart || card.isQueen) state.doubles[code] = seat
        }
        state.doubleDone[seat] = true
        writeState()
    }

    /**
     * With an empty hand the bot makes no move. `led` is the first character of `leadSuit`, or
     * null when the bot is leading the trick.
     */
    private fun cpuComplex() {
        val seat = state.turn
        val hand = handOf(seat).mapNotNull { TrixGame.cardFromCode(it) }
        if (hand.isEmpty()) return
        val led = state.leadSuit.firstOrNull()
        val code = TrixGame.aiPickComplex(hand, led, state.trick.map { Pair(it.seat, it.code) }).code()
        applyComplexPlay(seat, code)
    }

    /**
     * `aiPickTrix` returning null means no legal card, so the bot passes and the turn advances.
     */
    private fun cpuTrix() {
        val seat = state.turn
        val hand = handOf(seat).mapNotNull { TrixGame.cardFromCode(it) }
        if (hand.isEmpty()) return
        val pick = TrixGame.aiPickTrix(hand, state.playset.toSet())
        if (pick == null) { listener.onMessage("🤖 ${state.seats[seat].name} تمرير"); nextTurn() }
        else applyTrixPlay(seat, pick.code())
    }

    // ───────── تطبيق حركات اللعب ─────────
    private fun handOf(seat: Int): List<String> {
        // Returns an empty list for any seat outside `hands`, such as -1.
        if (seat !in state.hands.indices) return emptyList()
        return state.hands[seat].split(",").filter { it.isNotEmpty() }
    }

    /**
     * This device's own cards, using the seat found by `resolveSeats`.
     */
    fun myHand(): List<String> = handOf(mySeat)

    /**
     * Removes one copy of the card from the hand, and the first card of a trick sets `leadSuit`. A
     * trick is complete when it holds one card per occupied seat. `scoreTrick` returns per-seat
     * deltas, which are added to `contractScores`; `addedScore` sums only the winner's deltas, for
     * the message. The trick winner leads the next trick.
     */
    private fun applyComplexPlay(seat: Int, code: String) {
        val hand = handOf(seat).toMutableList()
        hand.remove(code)
        state.hands[seat] = encodeList(hand)
        state.trick.add(TrickPlay(seat, code))
        if (state.leadSuit.isEmpty()) state.leadSuit = TrixGame.cardFromCode(code)?.suit?.toString() ?: "null"

        val activeCount = state.seats.count { it.displayId.isNotEmpty() }
        if (state.trick.size == activeCount) {
            val led = state.leadSuit.firstOrNull() ?: 'h'
            val winner = TrixGame.resolveTrick(led, state.trick.map { Pair(it.seat, it.code) })
            var addedScore = 0
            TrixGame.scoreTrick(state.trick.map { Pair(it.seat, it.code) }, winner, state.doubles)
                .forEach { (s, d) ->
                    state.contractScores[s] = (state.contractScores[s] ?: 0) + d
                    if (s == winner) addedScore += d
                }
            listener.onMessage("🏆 أخذ الأكلة ${state.seats[winner].name}${if (addedScore != 0) " ($addedScore)" else ""}")
            state.trick.clear()
            state.leadSuit = ""
            state.trickCount++
            state.lead = winner
            state.turn = winner
            // If `handSize` is 0, the trick limit falls back to deck size ÷ occupied seats. For
            // example, if `deck()` has 52 cards and 4 seats are occupied, the 13th trick ends the
            // contract.
            val handsTotal = if (state.handSize > 0) state.handSize else TrixGame.deck().size / activeCount
            if (state.trickCount >= handsTotal) endContract() else writeState()
        } else {
            state.turn = nextActive(seat)
            writeState()
        }
    }

    /**
     * Walks forward from the given seat, wrapping around and skipping blank seats. For example,
     * with 4 seats starting from 3, it checks 0 next.
     */
    private fun nextActive(from: Int): Int {
        var i = (from + 1) % state.seats.size
        while (state.seats[i].displayId.isEmpty()) i = (i + 1) % state.seats.size
        return i
    }

    /**
     * The card joins `playset`. The first time a hand empties, that seat is appended to
     * `finishes`, which later sets the trix ranking.
     */
    private fun applyTrixPlay(seat: Int, code: String) {
        val hand = handOf(seat).toMutableList()
        hand.remove(code)
        state.hands[seat] = encodeList(hand)
        state.playset.add(code)
        if (hand.isEmpty() && !state.finishes.contains(seat)) {
            state.finishes.add(seat)
            listener.onMessage("🎉 ${state.seats[seat].name} خلّص أوراقه!")
        }
        nextTurn()
    }

    /**
     * The loop returns at the first hand that still has cards, so it really tests whether any hand
     * is non-empty. It then moves to the next occupied seat, recursing to skip seats whose hands
     * are already empty. Only when every hand is empty does it end the contract.
     */
    private fun nextTurn() {
        for (h in state.hands) if (h.split(",").filter { it.isNotEmpty() }.isNotEmpty()) {
            state.turn = nextActive(state.turn)
            if (handOf(state.turn).isEmpty()) { nextTurn(); return }
            writeState(); return
        }
        // الكل خلّص أوراقه
        endContract()
    }

    /**
     * For trix, the ranking is the finishing order, followed by any unfinished occupied seats in
     * seat order. Points come from `TRIX_FINISH_POINTS` by position, with 0 beyond its length. For
     * example, `finishes` [2,0] with 4 seats gives the order [2,0,1,3], so seat 2 gets the first
     * entry.
     */
    private fun endContract() {
        if (state.contract == "trix") {
            val order = state.finishes.toMutableList()
            for (s in state.seats.indices) if (state.seats[s].displayId.isNotEmpty() && s !in order) order.add(s)
            order.forEachIndexed { i, s -> state.contractScores[s] = TrixGame.TRIX_FINISH_POINTS.getOrElse(i) { 0 } }
        }
        // The result line lists the occupied seats' contract scores, highest first, and is
        // appended to `results` before the scores are added into `totals`.
        val line = state.contractScores.entries
            .filter { it.key in state.seats.indices && state.seats[it.key].displayId.isNotEmpty() }
            .sortedBy { -it.value }
            .joinToString(" ") { "${state.seats[it.key].name} ${it.value}" }
        state.results.add("${TrixGame.contractEmoji(state.contract)} ${TrixGame.contractLabel(state.contract)}: $line")
        state.contractScores.forEach { (s, sc) -> state.totals[s] = (state.totals[s] ?: 0) + sc }

        state.contractScores.clear()
        state.trick.clear()
        state.trickCount = 0
        state.leadSuit = ""
        state.playset.clear()
        state.doubles.clear()
        state.doubleDone.clear()
        state.finishes.clear()
        ensureContractSlots()       // خانتا طلب لكل مقعد مشغول

        // When the slot index passes the last slot, the match ends. The strict > means a tie goes
        // to the lowest seat index. The payout is the sum of stakes whose deduction succeeded.
        state.contractIdx++
        if (state.contractIdx >= state.contracts.size) {
            // المجموع النهائي — الأعلى يكسب
            var winner = -1; var top = Int.MIN_VALUE
            for (s in state.seats.indices) {
                if (state.seats[s].displayId.isEmpty()) continue
                val t = state.totals[s] ?: 0
                if (t > top) { top = t; winner = s }
            }
            state.status = "over"
            state.winner = winner
            state.payout = state.betInfos.filter { it.ok }.sumOf { it.bet }         // الفائز يسحب رهون البشر
            writeState()
            handlePayout(winner, state.payout)
        } else {
            state.contract = ""
            val active = state.seats.indices.filter { state.seats[it].displayId.isNotEmpty() }
            // The kingdom changes every two contracts, among occupied seats. For example, with
            // occupied seats [0,1] and `contractIdx` 2, (2/2) % 2 = 1, so seat 1 chooses next.
            state.kingdom = if (active.isNotEmpty()) active[(state.contractIdx / 2) % active.size] else 0
            startRound()
        }
    }

    // ───────── التوزيع المالي (المضيف والفائز) ─────────
    private fun handlePayout(winner: Int, amount: Long) {
        // Runs 1.2 s after the final write. Builds a loss row for each human `BetInfo`; failed
        // deductions get zero amounts. If a bot won, those rows become the settlement and the UI
        // is told directly. If a human won, the winner's balance lookup is handed to
        // `FishingCoinManager.getCoins` together with a copy of the rows and this manager.
        handler.postDelayed({
            if (winner !in state.seats.indices) return@postDelayed
            val humans = state.seats.indices.filter { state.seats[it].displayId.isNotEmpty() }
            val seat = state.seats[winner]
            // صفوف خسارة البشر حسب ما خُصم من كل واحد
            val lossRows = mutableListOf<SettlementRow>()
            for (info in state.betInfos) {
                if (info.seat in state.seats.indices && !state.seats[info.seat].computer) {
                    lossRows.add(SettlementRow(
                        info.seat, info.displayId, info.name, false,
                        if (info.ok) -info.bet else 0L,
                        if (info.ok) info.prevBalance else 0L,
                        if (info.ok) info.newBalance else 0L,
                        info.ok))
                }
            }
            if (seat.computer) {
                state.settlement = lossRows
                writeState()
                listener.onPayout("🤖 ${seat.name} أخذ الجولة — خسرتم الرهان")
                return@postDelayed
            }
            // الفائز يُصرف له من البنك؛ PayoutOutcome يسجّل الصف ويعلن النتيجة
            FishingCoinManager.getCoins(seat.displayId, WinPayoutStep(seat, amount, winner, ArrayList(lossRows), this))
        }, 1200)
    }

    // ───────── البدء والجولات ─────────
    fun hostStartGame() {
        // يُخصم الرهان من كل لاعب بشري، وتبدأ المباراة بعد وصول رد كل الخصومات
        if (state.status != "lobby") { listener.onMessage("🚦 اللعبة مبدوءة بالفعل — تابع من الشاشة"); return }
        // Preconditions: the table is in the lobby, no deductions are outstanding, and every seat
        // is filled, including bots. The `pending` counter starts at the number of humans and is
        // decremented once per callback on the main thread. The last callback starts the game
        // whether or not each deduction succeeded. For example, with 2 humans the game begins on
        // the second callback.
        if (betsPending) return
        for (s in state.seats) {
            if (s.displayId.isEmpty()) { listener.onMessage("بانتظار عضو لتكتمل الطاولة"); return }
        }
        state.betInfos.clear()
        state.settlement.clear()
        val humans = state.seats.indices.filter { !state.seats[it].computer && state.seats[it].displayId.isNotEmpty() }
        if (humans.isEmpty()) { listener.onMessage("لا يوجد لاعبون بشريون للعب"); return }
        var pending = humans.size
        betsPending = true
        for (s in humans) {
            val sm = state.seats[s]
            // الرد يصل على خيط الشبكة؛ يُكمل على الخيط الرئيسي حتى لا تتسابق الردود على العدّاد
            FishingCoinManager.adjustCoinsByDisplay(sm.displayId, -state.bet) { ok, prev, nb -> handler.post {
                state.betInfos.add(BetInfo(s, sm.displayId, sm.name, state.bet,
                    if (ok) prev else 0L, if (ok) nb else 0L, ok = ok))   // رصيد قبل/بعد لكل لاعب
                if (ok) {
                    // The callback from `placeBet` is ignored.
                    GameBankManager.placeBet(state.bet) { }
                    listener.onMessage("🪙 ${sm.name} (${sm.displayId}): خصم -${state.bet} 🪙 — الرصيد $prev ← $nb")
                } else {
                    listener.onMessage("⚠️ ${sm.name} (${sm.displayId}): لم يُخصم الرهان — رصيد غير كافٍ")
                }
                if (--pending != 0) return@post
                betsPending = false
                beginGameAfterBets()
            } }
        }
    }

    /**
     * Lays out two empty contract slots per occupied seat; for example, 4 seats give 8 contracts.
     * Seat 0 holds the first kingdom.
     */
    private fun beginGameAfterBets() {
        state.contracts.clear()
        val occ = state.seats.count { it.displayId.isNotEmpty() }
        repeat(occ * 2) { state.contracts.add("") }
        state.contractIdx = 0
        state.results.clear()
        state.totals.clear()
        state.kingdom = 0
        state.contract = ""
        listener.onMessage("🚀 بدأت المباراة! الرهان ${state.bet} 🪙")
        startRound()
    }

    /**
     * Deals a fresh hand to each occupied seat and clears all per-contract data. Status goes to
     * "choose", with the kingdom seat both leading and choosing.
     */
    private fun startRound() {
        val occ = state.seats.count { it.displayId.isNotEmpty() }
        val hands = TrixGame.deal(occ)
        state.hands = hands.map { h -> h.joinToString(",") }.toMutableList()
        state.handSize = TrixGame.deck().size / occ
        state.playset.clear()
        state.contractScores.clear()
        state.doubles.clear()
        state.doubleDone.clear()
        state.finishes.clear()
        state.trick.clear()
        state.trickCount = 0
        state.leadSuit = ""
        state.contract = ""
        // صاحب المملكة يبدأ الدور ويختار الطلب
        state.lead = state.kingdom
        state.turn = state.kingdom
        state.status = "choose"
        val kingName = if (state.kingdom in state.seats.indices) state.seats[state.kingdom].name else "الملك"
        listener.onMessage("🎴 توزّع الورق (${occ * 13}): دور $kingName يختار الطلب من ورقو")
        writeState()
    }

    /**
     * Moves the table straight to "play", with the kingdom seat leading the first trick.
     */
    private fun acceptContract(contract: String) {
        state.contract = contract
        state.lead = state.kingdom
        state.turn = state.kingdom
        state.status = "play"
        listener.onMessage(if (contract == "complex") "🃏 كمبلكس — ابدأوا باللعب، لازم تمشي بالطلب"
                           else "🎯 تركس — ركّب الأوراق واطلع الأول")
        writeState()
    }

    // ───────── تعيين الطلبات (قاعدة العقدين) ─────────
    // contracts: لكل متحاور عقدان بالترتيب (طلب أول ثم ثاني)
    private fun contractAlreadyNamed(seat: Int, c: String): Boolean {
        // A seat's slots are found by its position among occupied seats, not by its seat index.
        // For example, with occupied seats [0,2], seat 2 owns slots 2 and 3.
        val occ = state.seats.indices.filter { state.seats[it].displayId.isNotEmpty() }
        val idx = occ.indexOf(seat)
        if (idx < 0) return false
        val i = idx * 2
        return (i until i + 2).any { it in state.contracts.indices && state.contracts[it] == c }
    }

    // الطلب الذي عيّنه صاحب المقعد (أو "" إن لم يعيّن بعد) — لعرضه عليه
    fun contractUsedBy(seat: Int): String {
        // Returns the first non-empty entry in the seat's two slots, or "" if it has named nothing
        // or is not seated.
        val occ = state.seats.indices.filter { state.seats[it].displayId.isNotEmpty() }
        val idx = occ.indexOf(seat)
        if (idx < 0) return ""
        val i = idx * 2
        return (i until i + 2).firstNotNullOfOrNull { if (it in state.contracts.indices && state.contracts[it].isNotEmpty()) state.contracts[it] else null } ?: ""
    }

    // إجراءات الطاولة — كتابة مباشرة للمضيف، أحداث للضيوف
    private fun pushMove(t: String, c: String) {
        // Guest path. The seat goes out as a string, and "c" is omitted when empty, so the host's
        // handlers see it as absent.
        val m = HashMap<String, String>()
        m["s"] = mySeat.toString(); m["t"] = t
        if (c.isNotEmpty()) m["c"] = c
        tableRef!!.child("moves").push().setValue(m)
    }
    /**
     * On the host, actions call the handlers directly with the same map shape a move entry has, so
     * both paths share the same validation.
     */
    fun playCard(code: String) { if (isHost) handlePlay(hashMapOf("s" to mySeat.toString(), "c" to code)) else pushMove("play", code) }
    fun passTrix() { if (isHost) handlePass(hashMapOf("s" to mySeat.toString())) else pushMove("pass", "") }
    fun doubleCard(code: String) { if (isHost) handleDouble(hashMapOf("s" to mySeat.toString(), "c" to code)) else pushMove("double", code) }
    fun startPlaying() { if (isHost) handleDoubleStart(hashMapOf("s" to mySeat.toString())) else pushMove("start", "") }
    fun chooseContract(c: String) { if (isHost) handleContract(hashMapOf("s" to mySeat.toString(), "c" to c)) else pushMove("contract", c) }
    /**
     * Only a seated non-host player whose seat still carries their own `displayId` can send a
     * leave.
     */
    fun leaveTable() { if (mySeat >= 0 && state.seats[mySeat].displayId == myDisplayId && state.seats[mySeat].displayId != state.host) pushMove("leave", "") }

    // ───────── الاتصال/المضيف ─────────
    private fun setOnline(on: Boolean) {
        // Publishes this device's presence under `online/<displayId>`. When going online, it also
        // registers `onDisconnect` so the flag becomes false if the connection drops.
        db.child("trixGames").child(tableId).child("online").child(myDisplayId).setValue(on)
        if (on) db.child("trixGames").child(tableId).child("online").child(myDisplayId).onDisconnect().setValue(false)
    }

    /**
     * True while a presence check is scheduled, which keeps `watchHost` to a single chain of
     * timers.
     */
    private var watching = false
    /**
     * After 2.5 s plus 3 s, it clears the flag and bails out if the manager is detached or this
     * device is now host. Otherwise it reads the host's online flag, passing the result to
     * `HostWatchListener`, and re-arms itself. The chain continues until `detach` or hosting stops
     * it.
     */
    internal fun watchHost() {
        if (watching) return
        watching = true
        // كل جهاز يراقب وجود المضيف، وإن غاب يحاول هذا الجهاز أخذ دوره
        handler.postDelayed({
            handler.postDelayed({
                watching = false
                if (detached || isHost) return@postDelayed
                val iHost = state.seats.indexOfFirst { it.displayId == state.host }
                if (iHost < 0) return@postDelayed
                db.child("trixGames").child(tableId).child("online").child(state.host).get()
                    .addOnSuccessListener(HostWatchListener(this))
                watchHost()
            }, 3000)
        }, 2500)
    }

    /**
     * `oldHost` is captured before the transaction. The transaction aborts if the stored host has
     * changed since then, or if it already equals this device's id. The claimed value is this
     * device's seat `displayId`, or `myDisplayId` if it has no seat. On commit, the device becomes
     * host, sets `hostClaimed` so the state listener won't attach again, rewrites the full state
     * and starts consuming moves.
     */
    internal fun claimHost() {
        // حماية من السباق: لا أكتب إلا إن لم يتغيّر المضيف المسجّل — in a transaction, so of two
        // guests that claim at once only one becomes host.
        val oldHost = state.host
        resolveSeats()
        val mine = if (mySeat in state.seats.indices) state.seats[mySeat].displayId else myDisplayId
        if (mine.isEmpty()) return
        db.child("trixGames").child(tableId).child("state").child("host").runTransaction(object : Transaction.Handler {
            override fun doTransaction(currentData: MutableData): Transaction.Result {
                val curHost = currentData.value?.toString() ?: ""
                if (curHost != oldHost || curHost == myDisplayId) return Transaction.abort()
                currentData.value = mine
                return Transaction.success(currentData)
            }
            override fun onComplete(error: DatabaseError?, committed: Boolean, currentData: DataSnapshot?) {
                if (!committed) return
                state.host = mine
                isHost = true
                hostClaimed = true
                listener.onMessage("👑 صرت المضيف")
                writeState()
                attachMoveListener()
            }
        })
    }

    /**
     * Removes both listeners and marks this device offline. The `detached` flag stops any presence
     * check that is already scheduled.
     */
    fun detach() {
        stateListener?.let { stateRef?.removeEventListener(it) }
        moveListener?.let { moveRef?.removeEventListener(it) }
        detached = true
        watching = false
        setOnline(false)
    }

    /**
     * Produces a one-line seat summary for display; a seat with no name shows "—".
     */
    fun seatsInfo(): String = state.seats.joinToString("  ") { s ->
        val role = if (s.computer) "🤖" else "👤"
        "$role${s.name.ifEmpty { "—" }}"
    }
}
