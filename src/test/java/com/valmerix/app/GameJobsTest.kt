/*
 * Launches each game screen of the app with the room's ids and checks, against the test server,
 * that the coins move as the server settles the round. signUp creates a user with 900 coins and
 * funds the house bank before each test. Each test builds activities through launch, which records
 * them so tearDown can close them. Games run endless frame animations, so the main looper never
 * idles: until polls a condition while advancing the clock 40 ms at a time, and advance moves it
 * in 20 ms steps. refuse and settles hold the shared checks: a refused bet leaves the coins
 * untouched, and a played round changes them by exactly −bet plus what the screen shows as paid.
 */
package com.valmerix.app

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.valmerix.app.TestServer.await
import com.valmerix.rvauth.RvUser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration

/**
 * The games against the server's stand-in, each started by the Intent that the
 * games sheet builds. The stand-in draws each outcome, so a round is checked as the coins after =
 * before − bet + what the screen reports the server paid.
 */
@RunWith(ServerTestRunner::class)
class GameJobsTest {
    /**
     * Set in signUp before each test; the games are opened as this user.
     */
    private lateinit var me: RvUser
    private lateinit var did: String
    private val room = "room" + System.nanoTime()
    private val opened = ArrayList<ActivityController<*>>()

    @Before fun signUp() {
        // Frames come as delayed messages, so endless animations (Fishing's) leave the clock to the test.
        ShadowChoreographer.setPostFrameCallbackDelay(16)
        me = TestServer.signUp()
        // This displayId is passed to the games as their displayId extra.
        did = TestServer.get("users/${me.uid}/displayId").toString()
        // 900 coins is enough for rounds of 100 and too few for the 1K bet Greedy Lion refuses.
        setCoins(900)
        // The house bank pays the wins; keep it well above any payout of these rounds.
        if (((TestServer.get("gameBank/balance") as? Number)?.toLong() ?: 0L) < 10_000_000L) TestServer.put("gameBank/balance", 10_000_000L)
    }

    @After fun tearDown() {
        // runCatching lets the remaining controllers close even if one of them throws.
        opened.forEach { runCatching { it.pause().stop().destroy() } }
        // Undoes the frame delay set in signUp.
        ShadowChoreographer.reset()
        TestServer.signOut()
    }

    private fun setCoins(n: Long, uid: String = me.uid) = TestServer.put("users/$uid/coins", n)
    /**
     * Server values come back as some Number, so they are read as Long.
     */
    private fun coins(uid: String = me.uid) = (TestServer.get("users/$uid/coins") as Number).toLong()

    /** Advances the main looper's clock in small steps (endless frame animations never go idle). */
    private fun advance(ms: Long) { repeat((ms / 20).toInt()) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)) } }

    /** Waits, moving the clock on, until [cond] holds. */
    private fun until(timeoutMs: Long = 8_000, cond: () -> Boolean) = await(timeoutMs) { advance(40); cond() }

    /** Starts a game as GameBottomSheet does: its class with the room's ids as extras. */
    private fun <T : Activity> launch(cls: Class<T>, displayId: String = did, uid: String = me.uid): T {
        // The intent carries roomId, displayId and userId, as the games sheet's intents do.
        val intent = Intent(RuntimeEnvironment.getApplication(), cls)
            .putExtra("roomId", room).putExtra("displayId", displayId).putExtra("userId", uid)
        // setup() takes the activity through create, start and resume before returning it.
        return Robolectric.buildActivity(cls, intent).also { opened += it }.setup().get()
    }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    /**
     * Collects views depth-first, each parent before its children.
     */
    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
    /**
     * Returns the first Button whose label matches exactly, or null while none is shown.
     */
    private fun Activity.button(label: String) = views(window.decorView).filterIsInstance<Button>().firstOrNull { it.text.toString() == label }

    /** The last number in [s], Arabic-Indic digits read too. */
    private fun num(s: String): Long = Regex("\\d+").findAll(s.map { if (it in '٠'..'٩') '0' + (it - '٠') else it }.joinToString(""))
        .last().value.toLong()

    /** Waits for the balance that the game shows, then asserts the server refuses a bet above the coins now held. */
    private fun refuse(a: Activity, coinsId: Int, tap: () -> Unit, resultId: Int, refusal: String) {
        // Waiting for 900 on screen makes sure the refusal comes from the lowered balance and not
        // from coins not yet loaded.
        until { a.text(coinsId).endsWith("900") }
        // 50 is below the bet of 100 that each of these games places.
        setCoins(50)
        tap()
        until { a.text(resultId) == refusal }
        assertEquals(50L, coins())
        // Restores 900 for the rounds that follow.
        setCoins(900)
    }

    /** Plays one round and checks that the coins moved by −bet + what the result text shows as paid: nothing or [win]. */
    private fun settles(a: Activity, resultId: Int, bet: Long, win: Long, won: String, lost: String, play: () -> Unit) {
        // The coins are read before play, so the round's change is measured from here.
        val before = coins()
        play()
        until(12_000) { a.text(resultId).let { it.startsWith(won) || it.startsWith(lost) } }
        // A loss pays nothing. A win's amount is the last number in the text, with Arabic-Indic
        // digits mapped by their offset from '٠', so "+٦٠٠" reads 600.
        val paid = if (a.text(resultId).startsWith(won)) num(a.text(resultId)) else 0L
        // For example, with 900 before, a bet of 100 and a win of 600, the coins must be 1400
        // after a win or 800 after a loss.
        assertEquals(before - bet + paid, coins())
        // A win must pay exactly win and no other amount.
        assertTrue(paid == 0L || paid == win)
    }

    @Test fun roomGamesSheetStartsEveryGameWithTheRoomsIds() {
        TestServer.put("rooms/$room", mapOf("roomId" to room, "title" to "Games", "owner" to me.uid, "level" to 1))
        val intent = Intent(RuntimeEnvironment.getApplication(), RoomActivity::class.java).putExtra("roomId", room)
        val activity = Robolectric.buildActivity(RoomActivity::class.java, intent).also { opened += it }.setup().get()
        // Waits until the room knows this user's displayId and the games button has its listener.
        until { activity.myDisplayId == did && activity.findViewById<View>(R.id.btnGames).hasOnClickListeners() }
        activity.click(R.id.btnGames)
        until { activity.supportFragmentManager.findFragmentByTag("GameBottomSheet")?.view != null }
        val sheet = activity.supportFragmentManager.findFragmentByTag("GameBottomSheet")!!.requireView()
        // The sheet's pill shows the 900 coins once they are loaded.
        until { sheet.findViewById<TextView>(R.id.tvGameCoinPill).text.toString() == "🪙 900" }
        val pager = sheet.findViewById<ViewPager2>(R.id.gamePager)
        // ViewPager2's first child is its RecyclerView, which holds one holder per page.
        val rv = pager.getChildAt(0) as RecyclerView
        val started = ArrayList<Intent>()
        // Drains the intents the room started itself, so only the games' intents are collected.
        while (shadowOf(activity).nextStartedActivity != null) Unit   // what the room itself started
        for (page in 0 until pager.adapter!!.itemCount) {
            pager.setCurrentItem(page, false)
            // A page's holder exists only once the pager has laid it out.
            until { rv.findViewHolderForAdapterPosition(page) != null }
            val grid = rv.findViewHolderForAdapterPosition(page)!!.itemView.findViewById<ViewGroup>(R.id.gameGrid)
            for (i in 0 until grid.childCount) {
                grid.getChildAt(i).performClick()
                // nextStartedActivity removes the intent it returns, so each click's intent is
                // collected once.
                until { shadowOf(activity).nextStartedActivity?.let(started::add) != null }
            }
        }
        // Every game class must appear, compared by simple name, whatever the page order.
        assertEquals(GAMES.sorted(), started.map { it.component!!.className.substringAfterLast('.') }.sorted())
        // distinct() must leave a single triple, so every game got the same room, display id and
        // user id.
        assertEquals(listOf(listOf(room, did, me.uid)), started.map { listOf(it.getStringExtra("roomId"), it.getStringExtra("displayId"), it.getStringExtra("userId")) }.distinct())
    }

    @Test fun worldCupAndKingQueenPickARoundTheServerSettles() {
        val kq = launch(KingQueenActivity::class.java)
        val kqOptions = kq.findViewById<ViewGroup>(R.id.optionsContainer)
        // Taps King Queen's first option with only 50 coins.
        refuse(kq, R.id.tvCoins, { kqOptions.getChildAt(0).performClick() }, R.id.tvResult, "❌ رصيد غير كافٍ!")
        val wc = launch(WorldCupActivity::class.java)
        until { wc.text(R.id.tvCoins) == "900" }
        // Picks World Cup's third option with a bet of 100, which pays 600 on a win.
        settles(wc, R.id.tvResult, 100, 600, "🎉", "❌ خسارة") { wc.findViewById<ViewGroup>(R.id.optionsContainer).getChildAt(2).performClick() }
        // Opened with my display id alone, the game still shows my coins.
        setCoins(700)
        // uid is empty, so the coins must be found through displayId alone.
        val byId = launch(WorldCupActivity::class.java, uid = "")
        until { byId.text(R.id.tvCoins) == "700" }
    }

    @Test fun challengeClimbsThenCollectsOrLosesAsTheServerSettles() {
        val a = launch(ChallengeActivity::class.java)
        until { a.text(R.id.tvCoins) == "900" }
        val before = coins()
        until(15_000) {
            // Collects once collecting is enabled, otherwise climbs higher.
            a.click(if (a.findViewById<View>(R.id.btnCollect).isEnabled) R.id.btnCollect else R.id.btnHigher)
            // Gives each step's animation time to run before the result is read.
            advance(360)
            a.text(R.id.tvResult).let { it.startsWith("💰") || it.startsWith("🏆") || it.startsWith("❌") }
        }
        // A result starting with ❌ pays nothing; 💰 and 🏆 carry the amount paid.
        val paid = if (a.text(R.id.tvResult).startsWith("❌")) 0L else num(a.text(R.id.tvResult))
        assertEquals(before - 100 + paid, coins())
    }

    @Test fun luckyCardMatchesEveryPairAndTheServerPaysByTheMissesLeft() {
        val a = launch(LuckyCardActivity::class.java)
        until { a.text(R.id.tvCoins) == "900" }
        val rows = a.findViewById<ViewGroup>(R.id.memoryRows)
        // 8 cells in 2 rows of 4: cell 5 sits in row 5/4 = 1, column 5%4 = 1.
        val cells = (0 until 8).map { (rows.getChildAt(it / 4) as ViewGroup).getChildAt(it % 4) as TextView }
        // seen maps each flipped cell to the face it showed; done holds the matched cells.
        val seen = HashMap<Int, String>()
        val done = HashSet<Int>()
        // Waits for the face to replace "❓", then records it.
        fun flip(i: Int): String { cells[i].performClick(); until { cells[i].text != "❓" }; return cells[i].text.toString().also { seen[i] = it } }
        val before = coins()
        while (done.size < 8) {
            // Always flips the first unmatched cell first.
            val i = (0 until 8).first { it !in done }
            val face = flip(i)
            // Prefers another unmatched cell already seen with the same face, else the first cell
            // not yet seen.
            val j = seen.entries.firstOrNull { it.key != i && it.key !in done && it.value == face }?.key
                ?: (0 until 8).first { it != i && it !in done && it !in seen }
            // A match retires both cells. On a miss, the loop waits until both are hidden and
            // clickable again before the next flip.
            if (flip(j) == face) done += listOf(i, j)
            else until { listOf(i, j).all { cells[it].text == "❓" && cells[it].isEnabled } }
        }
        until { a.text(R.id.tvResult).let { it.startsWith("🎉") || it.startsWith("❌") } }
        val paid = if (a.text(R.id.tvResult).startsWith("🎉")) num(a.text(R.id.tvResult)) else 0L
        assertEquals(before - 100 + paid, coins())
    }

    @Test fun luckyDiceRefusedAboveTheCoinsThenRolledAsTheServerSettles() {
        val a = launch(LuckyGameActivity::class.java)
        // Bets high with only 50 coins.
        refuse(a, R.id.tvCoins, { a.click(R.id.btnHigh) }, R.id.tvResult, "❌ رصيد غير كافٍ!")
        // A bet of 100 pays 200 on a win.
        settles(a, R.id.tvResult, 100, 200, "🎉 فوز", "❌ خسارة") { a.click(R.id.btnHigh) }
        // The dice sum is shown once the round settles.
        assertTrue(a.text(R.id.tvSum).isNotEmpty())
    }

    @Test fun olympusPowerFightsTheDragonAsTheServerSettles() {
        val a = launch(OlympusActivity::class.java)
        until { a.text(R.id.tvCoins) == "900" }
        // Picks the first power of the row: bet 100, paying 200 on a win.
        settles(a, R.id.tvResult, 100, 200, "🔥", "💀") { a.findViewById<ViewGroup>(R.id.powerRow).getChildAt(0).performClick() }
    }

    @Test fun greedyLionStakesUntilTheCoinsThenTheWheelPaysTheServersRound() {
        val a = launch(GreedyLionActivity::class.java)
        until { a.text(R.id.tvPlayerCoins) == "900" }
        a.click(R.id.btnBet1K)
        a.click(R.id.btnOpt1)
        // The 1K stake is refused at once with 900 coins, and the assertion runs with no wait.
        assertEquals("رصيد غير كافٍ!", a.text(R.id.tvResult))
        a.click(R.id.btnBet100)
        a.click(R.id.btnOpt1)
        // The 100 stake leaves the shown balance at once: 900 − 100 = 800.
        assertEquals("800", a.text(R.id.tvPlayerCoins))
        // advance(20_400) runs 1,020 steps of 20 ms, past the round's length, so the wheel spins
        // and stops.
        advance(20_400)
        until(12_000) { a.findViewById<ViewGroup>(R.id.historyContainer).childCount == 1 }
        // Coins beyond 800 are the round's payout: 0, or 500 for a strawberry win of 100 × 5.
        val paid = coins() - 800
        assertTrue(paid in setOf(0L, 500L))
        // The result text shows the strawberry win exactly when something was paid.
        assertEquals(paid > 0, a.text(R.id.tvResult).startsWith("🍓 x5! +"))
    }

    @Test fun lucky77TakesAtMostTheCoinsThenTheWheelPaysTheServersRound() {
        val a = launch(Lucky77Activity::class.java)
        until { a.text(R.id.tvCoins) == "900" }
        a.click(R.id.btnRight)
        // The first bang stakes 500 of 900 and leaves 400; the second, above the 400 left, is
        // refused.
        a.click(R.id.btnBang)
        a.click(R.id.btnBang)
        assertEquals("رصيد غير كافٍ!", a.text(R.id.tvResult))
        assertEquals("400", a.text(R.id.tvCoins))
        advance(15_200)
        until(12_000) { a.findViewById<ViewGroup>(R.id.llHistory).childCount == 1 }
        val paid = coins() - 400
        // The payout is 0 or 1000, the "x2! +1000" the text shows for the 500 staked.
        assertTrue(paid in setOf(0L, 1000L))
        assertTrue(a.text(R.id.tvResult).endsWith(if (paid > 0) "x2! +1000" else "😢 خسرت!"))
        // Later rounds start where the wheel stopped; it still stops on the server's result (🍆 is bang).
        val history = a.findViewById<ViewGroup>(R.id.llHistory)
        for (round in 2..5) {
            advance(2_100)
            val before = coins()
            // Each later round stakes 100 with btnLeft.
            a.click(R.id.btnLeft)
            a.click(R.id.btnBang)
            advance(15_200)
            until(12_000) { history.childCount == round }
            // A payout, meaning coins above before − 100, must coincide with 🍆 at that round's
            // place in the history.
            assertEquals(coins() > before - 100, (history.getChildAt(round - 1) as TextView).text.toString() == "🍆")
        }
    }

    @Test fun pyramidSlotsSpinsTheServersRoundAndTheBonusShowsItsPayout() {
        val a = launch(PyramidSlotsActivity::class.java)
        refuse(a, R.id.tvCoins, { a.click(R.id.btnSpin) }, R.id.tvResult, "لا رصيد!")
        val before = coins()
        a.click(R.id.btnSpin)
        var bonus: Intent? = null
        until(12_000) {
            // If the spin won a bonus, its intent is taken from the activity.
            bonus = shadowOf(a).nextStartedActivity
            bonus != null || a.text(R.id.tvResult).let { it.startsWith("🎉 فوز") || it.startsWith("😢") }
        }
        // With a bonus, the paid amount is the intent's payout extra; otherwise it is the win
        // text's number, or nothing.
        val paid = bonus?.getLongExtra("payout", 0L) ?: if (a.text(R.id.tvResult).startsWith("🎉")) num(a.text(R.id.tvResult)) else 0L
        assertEquals(before - 100 + paid, coins())
        // The bonus screen, started with the extras that triggerBonus gives it, shows the round's payout and goes back.
        val intent = bonus ?: Intent(a, PyramidBonusActivity::class.java).putExtra("roomId", room).putExtra("displayId", did)
            .putExtra("userId", me.uid).putExtra("bet", 100L).putExtra("payout", 800L).putExtra("won", true).putExtra("multiplier", 8)
        // With no bonus this round, the intent is built by hand with a payout of 800. The bonus
        // screen then finishes on its own after showing the line.
        val b = Robolectric.buildActivity(PyramidBonusActivity::class.java, intent).also { opened += it }.setup().get()
        until(15_000) { b.isFinishing }
        // A positive payout shows as "🎉 +payout"; otherwise the screen shows the no-bonus line.
        assertEquals(intent.getLongExtra("payout", 0L).let { if (it > 0) "🎉 +$it" else "😢 لا مكافأة" }, b.text(R.id.tvWinLine))
    }

    @Test fun smashEggsRevealsUntilSafeThenCashesOutTheServersValue() {
        val a = launch(SmashEggsActivity::class.java)
        refuse(a, R.id.tvCoins, { a.click(R.id.btnPlay) }, R.id.tvResult, "لا رصيد!")
        val eggs = a.findViewById<ViewGroup>(R.id.eggsContainer)
        // Up to six rounds are played, since a round can hit the bomb on the first egg.
        repeat(6) {
            val before = coins()
            a.click(R.id.btnPlay)
            until { eggs.childCount == 1 }
            // Pressing play takes the 100 stake before any egg is opened.
            assertEquals(before - 100, coins())
            // Opens child 4 of the first row of eggs.
            val egg = (eggs.getChildAt(0) as ViewGroup).getChildAt(4) as Button
            egg.performClick()
            // Waits until either the bomb shows or cashing out becomes possible.
            until { egg.text == "💣" || a.findViewById<View>(R.id.btnCashOut).isEnabled }
            // A bomb ends the round, and the next round starts once the row is cleared.
            if (egg.text == "💣") { until { eggs.childCount == 0 }; return@repeat }
            // The win pool shown is what cashing out must pay.
            val value = num(a.text(R.id.tvWinPool))
            a.click(R.id.btnCashOut)
            until { a.text(R.id.tvResult).startsWith("🎉") }
            assertEquals(value, num(a.text(R.id.tvResult)))
            assertEquals(before - 100 + value, coins())
            // Ends the test after one round is cashed out.
            return
        }
        throw AssertionError("every round hit the bomb")
    }

    @Test fun footballShotsPayTheServersRound() {
        val a = launch(FootballGameActivity::class.java)
        refuse(a, R.id.tvCoins, { a.click(R.id.btnShootCenter) }, R.id.tvResult, "❌ كوينز غير كافية!")
        a.click(R.id.btnNewGame)
        // After btnNewGame the screen shows the 900 coins again.
        until { a.text(R.id.tvCoins) == "💰 900" }
        // A bet of 100 pays 300 on a goal.
        settles(a, R.id.tvResult, 100, 300, "⚽ هدف", "🧤") { a.click(R.id.btnShootCenter) }
    }

    @Test fun fishingShotAtAFishPaysItsMultiplierOrTakesItsHp() {
        val a = launch(FishingGameActivity::class.java)
        val area = a.findViewById<ViewGroup>(R.id.gameArea)
        // Waits for the coins and for at least one FishView in the game area.
        until { a.text(R.id.tvCoins) == "💰 900" && views(area).any { it is FishView } }
        val fish = views(area).first { it is FishView }
        // Each fish view carries its FishModel as its tag.
        val model = fish.tag as FishModel
        fish.performClick()
        var shown = ""
        // The popup shows "-100" for a miss or "🎉 +N" for a catch.
        until { views(area).mapNotNull { (it as? TextView)?.text?.toString() }.firstOrNull { it == "-100" || it.startsWith("🎉 +") }?.also { shown = it } != null }
        val paid = if (shown == "-100") 0L else num(shown)
        // 900 − 100 for the shot = 800, plus any payout.
        assertEquals(800 + paid, coins())
        // A catch pays 100 × the fish's multiplier.
        assertTrue(paid == 0L || paid == 100L * model.multiplier)
        // The server refuses a shot above the coins now held.
        setCoins(50)
        var next: View? = null
        // Takes a fish other than the first one shot.
        until { next = views(area).firstOrNull { it is FishView && it !== fish }; next != null }
        next!!.performClick()
        until { a.text(R.id.tvWinEffect) == "لا توجد كوينز!" }
        assertEquals(50L, coins())
    }

    @Test fun fishingPkRoundEndsAsTheServerSettledIt() {
        val a = launch(FishingPKActivity::class.java)
        refuse(a, R.id.tvCoins, { a.click(R.id.btnStart) }, R.id.tvResult, "لا توجد كوينز!")
        a.click(R.id.btnStart)
        until { coins() != 900L }
        // The coins change once the server settles, so coins − 800 is the payout, known before the
        // screen shows its result.
        val paid = coins() - 800
        // Runs the clock past the round shown on screen.
        advance(31_000)
        until { a.text(R.id.tvResult).let { it.startsWith("🎉 +") || it.startsWith("😢") } }
        // The screen's result must match what the server already paid.
        assertEquals(paid, if (a.text(R.id.tvResult).startsWith("🎉")) num(a.text(R.id.tvResult)) else 0L)
    }

    @Test fun trixTwoUsersCreateAndJoinATableThenPlayATrick() {
        val guestUser = TestServer.signUp()
        val guestDid = TestServer.get("users/${guestUser.uid}/displayId").toString()
        // Gives both players 50,000 coins.
        setCoins(50_000); setCoins(50_000, guestUser.uid)
        val host = launch(TrixActivity::class.java)
        until { host.button("👥 لاعبان") != null }
        host.button("👥 لاعبان")!!.performClick()
        // The table id written into the room and the host's waiting line together show that the
        // table exists.
        until { TestServer.get("rooms/$room/trixTableId") != null && host.text(R.id.tvTrick).startsWith("بانتظار") }
        val guest = launch(TrixActivity::class.java, guestDid, guestUser.uid)
        until(10_000) { guest.button("👤 انضم إلى الطاولة") != null }
        guest.button("👤 انضم إلى الطاولة")!!.performClick()
        // The host's state lists the guest on seat 1.
        until(10_000) { host.st.seats.getOrNull(1)?.displayId == guestDid }
        host.button("🚀 ابدأ المباراة")!!.apply { performClick(); performClick() }   // a double tap takes each bet once
        until(10_000) { host.button("🃏 كمبلكس") != null }
        // Each player paid 10,000 once despite the double tap: 50,000 → 40,000.
        assertEquals(listOf(40_000L, 40_000L), listOf(coins(), coins(guestUser.uid)))
        // The scores hold one coin line per player.
        assertEquals(2, host.text(R.id.tvScores).lines().count { it.startsWith("🪙") })
        host.button("🃏 كمبلكس")!!.performClick()
        // A hand's playable card is the first enabled Button in it.
        fun Activity.playable() = views(findViewById(R.id.myHand)).filterIsInstance<Button>().firstOrNull { it.isEnabled }
        until { host.playable() != null }
        host.playable()!!.performClick()
        until(10_000) { guest.playable() != null }
        guest.playable()!!.performClick()
        // Once both players have played, the host's log records the trick taken.
        until(10_000) { host.text(R.id.tvLog).contains("🏆 أخذ الأكلة") }
        until(10_000) { views(guest.findViewById(R.id.myHand)).count { it is Button } == 25 }
    }

    @Test fun twoTrixGuestsClaimingAMissingHostAtOnceMakeOneHost() {
        val host = launch(TrixActivity::class.java)
        until { host.button("👥 4 لاعبين") != null }
        host.button("👥 4 لاعبين")!!.performClick()
        until { TestServer.get("rooms/$room/trixTableId") != null && host.text(R.id.tvTrick).startsWith("بانتظار") }
        // Two guests sign up and join the same four-seat table one after the other.
        val guests = List(2) {
            val u = TestServer.signUp(); val d = TestServer.get("users/${u.uid}/displayId").toString()
            launch(TrixActivity::class.java, d, u.uid).also { g ->
                until(10_000) { g.button("👤 انضم إلى الطاولة") != null }
                g.button("👤 انضم إلى الطاولة")!!.performClick()
                until(10_000) { host.st.seats.any { it.displayId == d } }
            }
        }
        // Both guests claim the host role back to back.
        guests.forEach { it.manager.claimHost() }
        until(10_000) { guests.any { it.text(R.id.tvLog).contains("👑 صرت المضيف") } }
        // Gives a late second claim time to show in the log before counting.
        advance(3_000)
        assertEquals(1, guests.count { it.text(R.id.tvLog).contains("👑 صرت المضيف") })
    }

    companion object {
        /**
         * The simple class names of all 14 games the sheet must start.
         */
        val GAMES = listOf("WorldCupActivity", "ChallengeActivity", "KingQueenActivity", "LuckyCardActivity", "Lucky77Activity",
            "GreedyLionActivity", "FishingPKActivity", "FishingGameActivity", "SmashEggsActivity", "LuckyGameActivity",
            "OlympusActivity", "PyramidSlotsActivity", "FootballGameActivity", "TrixActivity")
    }
}
