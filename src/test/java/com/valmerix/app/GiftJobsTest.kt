/*
 * Drives the gift paths end to end against the test server's tree: seating accounts in a room,
 * sending from the gift sheet or a private chat, and checking the coins, diamonds and pool
 * balances that result. Each test writes its fixture under a room key unique to the test, opens
 * the screen from a host activity, clicks through real dialogs, then polls the tree with awaitTree
 * until the expected numbers land. The helpers must run in order: accounts, then room, then enter,
 * then sendFromSheet. Each test creates the acting account last, and enter only returns once that
 * account appears among the room's members.
 */
package com.valmerix.app

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.valmerix.app.TestServer.await
import com.valmerix.rvauth.RvUser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Gifts and their effects in a room with accounts on its seats, against the server's stand-in. */
@RunWith(ServerTestRunner::class)
class GiftJobsTest {
    /**
     * A bare activity that serves as the launcher for RoomManager.openRoom, so the intent it
     * starts can be read back from its shadow.
     */
    private val host = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * nanoTime keeps each test's room key distinct, so tree data left by an earlier test is not
     * read as this one's.
     */
    private val room = "r" + System.nanoTime()

    @After fun signOut() = TestServer.signOut()

    /**
     * Creates an account on the server, then writes its name and coin balance; the coins are the
     * starting balance every later number in a test is traced from.
     */
    private fun account(name: String, coins: Long): RvUser = TestServer.signUp().also {
        TestServer.put("users/${it.uid}/name", name)
        TestServer.put("users/${it.uid}/coins", coins)
    }

    /**
     * Seats and member entries are keyed by the display id the server assigned, not by uid, so
     * both are read back from the tree.
     */
    private fun did(u: RvUser) = TestServer.get("users/${u.uid}/displayId").toString()
    /**
     * Null when the path is absent or not numeric, so a missing balance can be compared against an
     * expected value without throwing.
     */
    private fun long(path: String) = (TestServer.get(path) as? Number)?.toLong()

    /** Waits until each path of the tree holds its number; else fails naming what they hold. */
    private fun awaitTree(vararg want: Pair<String, Long>) = try { await(20_000) { want.all { long(it.first) == it.second } } }
        catch (e: AssertionError) { throw AssertionError(want.joinToString { "${it.first}=${long(it.first)} (want ${it.second})" }) }

    /** The room with [seated] on seats 1, 2, … as MicManager seats them. */
    private fun room(vararg seated: Pair<RvUser, String>, extra: Map<String, Any> = emptyMap()) {
        // Seat keys start at seat_1 and index matches, so the i-th seated pair sits on seat i+1
        // with zeroed giftsReceived.
        val mics = seated.withIndex().associate { (i, s) ->
            "seat_${i + 1}" to mapOf("userId" to did(s.first), "uid" to s.first.uid, "name" to s.second, "index" to i + 1,
                "muted" to false, "locked" to false, "managed" to false, "giftsReceived" to 0)
        }
        // The first seated account owns the room; with Map plus, keys in extra replace those of
        // the base map.
        TestServer.put("rooms/$room", mapOf("roomId" to room, "title" to "Gifts", "owner" to seated[0].first.uid, "level" to 1, "mics" to mics) + extra)
    }

    /** The room screen as RoomManager.openRoom starts it, once I am a member. */
    private fun enter(me: RvUser): RoomActivity {
        // openRoom only starts an intent from the host; the next line builds RoomActivity from
        // that captured intent, so the same extras reach the screen.
        RoomManager.openRoom(host, room)
        val act = Robolectric.buildActivity(RoomActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        // Joining is asynchronous; the member entry keyed by display id is the signal that the
        // screen has finished entering.
        await(10_000) { TestServer.get("rooms/$room/members/${did(me)}") != null }
        return act
    }

    /**
     * Collects the text of every TextView under a view, depth first; other leaves contribute
     * nothing.
     */
    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Searches every dialog shown so far, not only the latest, so an effect dialog stays visible
     * to this check after others open.
     */
    private fun shownWith(text: String) = ShadowDialog.getShownDialogs().any { d -> texts(d.window!!.decorView).any { it.contains(text) } }

    /** The dialog that [click] opens. */
    private fun dialogOf(click: () -> Unit): AlertDialog {
        // The dialog present before the click is kept, and the wait compares by identity, so only
        // a newly created AlertDialog ends it.
        val before = ShadowDialog.getLatestDialog()
        click()
        await { ShadowDialog.getLatestDialog().let { it !== before && it is AlertDialog } }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    /**
     * Looks only at direct children of the content view; single() fails the test if there is no
     * combo button or more than one.
     */
    private fun comboOf(act: RoomActivity) = act.findViewById<ViewGroup>(android.R.id.content).let { c -> (0 until c.childCount).map { c.getChildAt(it) } }
        .filterIsInstance<GiftComboButton>().single()

    /** The room's gift button, then the gift named [name] of page [type], quantity item [qty] and the first [seats] seats, then send. */
    private fun sendFromSheet(act: RoomActivity, type: String, name: String, qty: Int, seats: Int) {
        // The sheet is added as a fragment under the tag GiftBottomSheet; its view exists only
        // after the transaction runs, hence the wait.
        act.findViewById<View>(R.id.btnGift).performClick()
        await { act.supportFragmentManager.findFragmentByTag("GiftBottomSheet")?.view != null }
        val sheet = act.supportFragmentManager.findFragmentByTag("GiftBottomSheet")!!.requireView()
        val pager = sheet.findViewById<ViewPager2>(R.id.giftPager)
        await { pager.adapter != null }
        // Pages follow GiftRepository.getGiftPages order, so the page index is found by its type.
        pager.setCurrentItem(GiftRepository.getGiftPages().indexOfFirst { it.type == type }, false)
        var card: View? = null
        await {
            // Advancing the main looper 20 ms per poll lets the pager create and lay out the grid
            // fragment before its children are read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            val grids = act.supportFragmentManager.fragments.filterIsInstance<GiftsGridPageFragment>().mapNotNull { it.view as? RecyclerView }
            // A card is matched by the exact text of its child tagged "name", among the rows
            // currently attached to any grid.
            card = grids.flatMap { rv -> (0 until rv.childCount).map { rv.getChildAt(it) } }
                .firstOrNull { it.findViewWithTag<TextView>("name")?.text?.toString() == name }
            if (card == null) grids.filter { it.childCount > 0 }.forEach { it.scrollToPosition(it.adapter!!.itemCount - 1) }   // admin gifts come last
            card != null
        }
        // Selecting the card comes before quantity and seats, which apply to the selected gift.
        card!!.performClick()
        // A qty of 0 skips the quantity dialog and leaves the sheet's default; otherwise list item
        // qty is picked.
        if (qty > 0) dialogOf { sheet.findViewById<View>(R.id.btnQuantity).performClick() }.listView.performItemClick(null, qty, qty.toLong())
        val mics = dialogOf { sheet.findViewById<View>(R.id.btnSelectMics).performClick() }
        // Clicks the first seats items of the seat list, i.e. seats 1..n, then confirms with the
        // positive button.
        for (i in 0 until seats) mics.listView.performItemClick(null, i, i.toLong())
        mics.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        sheet.findViewById<View>(R.id.btnSend).performClick()
    }

    @Test fun giftOfFiveToTwoSeatsThenTheComboResendsIt() {
        val b = account("Bea", 0); val c = account("Cal", 0); val a = account("Ali", 1000)
        room(b to "Bea", c to "Cal")
        val act = enter(a)
        // Quantity item 1 means 5, so the cost is 10 × 5 × 2 = 100: Ali goes 1000 → 900, and each
        // seat receives 10 × 5 = 50 diamonds.
        sendFromSheet(act, "normal", "Rose", qty = 1, seats = 2)   // 10 coins × 5 × 2 seats
        awaitTree("users/${a.uid}/coins" to 900L, "users/${b.uid}/diamonds" to 50L, "users/${c.uid}/diamonds" to 50L)
        // The seat's giftsReceived grows by the value of the gifts it got, 50.
        assertEquals(50L, long("rooms/$room/mics/seat_2/giftsReceived"))
        assertEquals(100L, long("users/${a.uid}/supportSent"))
        assertTrue(shownWith("🌹"))
        // The combo button resends the same gift, quantity and seats: another 100 coins, so 800,
        // and Cal reaches 50 + 50 = 100.
        comboOf(act).performClick()
        awaitTree("users/${a.uid}/coins" to 800L, "users/${c.uid}/diamonds" to 100L)
    }

    @Test fun tooFewCoinsIsRefusedAndNothingIsWritten() {
        val b = account("Bea", 0); val a = account("Ali", 5)
        room(b to "Bea")
        // Ali holds 5 and one Rose costs 10, so the send is refused before any write.
        sendFromSheet(enter(a), "normal", "Rose", qty = 0, seats = 1)
        await(10_000) { ShadowToast.getTextOfLatestToast() == "❌ رصيدك غير كافٍ، يلزم 10 🪙" }
        assertEquals(5L, long("users/${a.uid}/coins"))
        // No diamonds node and no rooms/…/gifts record: a refused send leaves the tree untouched.
        assertEquals(null, TestServer.get("users/${b.uid}/diamonds"))
        assertEquals(null, TestServer.get("rooms/$room/gifts"))
    }

    @Test fun luckyGiftWinsOnlyAboveThePoolFloorAndPaysTheMultiplierFromThePool() {
        val gift = "lucky_t" + System.nanoTime()
        // winChance 1.0 with min and max multiplier both 3 makes the outcome fixed: whenever a win
        // is allowed it pays exactly stake × 3.
        TestServer.put("gifts/$gift", mapOf("name" to "Lucky T", "price" to 100, "type" to "lucky", "winChance" to 1.0, "minMultiplier" to 3, "maxMultiplier" to 3))
        TestServer.put("luckyGiftPool/balance", 4_000_000L)   // under the 4,500,000 floor: no win
        try {
            val b = account("Bea", 0); val a = account("Ali", 1000)
            room(b to "Bea")
            val act = enter(a)
            sendFromSheet(act, "lucky", "❤️ Lucky T", qty = 0, seats = 1)   // an admin gift without an image: its effect's emoji
            // stake 100: 10 to the receiver, 90 to the pool
            awaitTree("users/${a.uid}/coins" to 900L, "users/${b.uid}/diamonds" to 10L, "luckyGiftPool/balance" to 4_000_090L)
            await { ShadowToast.getTextOfLatestToast()?.startsWith("🎰 ما ربحت") == true }
            // above the floor the combo's resend wins the stake × 3, paid from the pool
            TestServer.put("luckyGiftPool/balance", 10_000_000L)
            comboOf(act).performClick()
            // The resend stakes 100 and wins 300: coins 900 − 100 + 300 = 1100, receiver 10 + 10 =
            // 20, pool 10,000,000 + 90 − 300 = 9,999,790.
            awaitTree("users/${a.uid}/coins" to 1100L, "users/${b.uid}/diamonds" to 20L, "luckyGiftPool/balance" to 9_999_790L)
            assertEquals(0L, long("users/${b.uid}/coins"))   // the receiver's share comes as diamonds only
            // The last result for the sender records the payout, 100 × 3 = 300.
            assertEquals(300L, ((TestServer.get("luckyGiftPool/lastResult/${a.uid}") as Map<*, *>)["payout"] as Number).toLong())
        } finally { TestServer.put("gifts/$gift", null) }
    }

    @Test fun cpGiftGoesToMyPartnerOnHisSeat() {
        val b = account("Bea", 0); val a = account("Ali", 20_000)
        // The partner is stored by display id, matching how seats name their occupant.
        TestServer.put("users/${a.uid}/cpPartner", did(b))
        room(b to "Bea")
        sendFromSheet(enter(a), "cp", "وردة حب", qty = 0, seats = 1)
        // The CP gift costs 10,000: Ali goes 20,000 → 10,000, and the same amount lands both on
        // the pair's support, keyed by CpManager.pairKey, and on Bea's diamonds.
        awaitTree("users/${a.uid}/coins" to 10_000L, "cpPairs/${CpManager.pairKey(a.uid, b.uid)}/support" to 10_000L, "users/${b.uid}/diamonds" to 10_000L)
    }

    @Test fun aReceiverSeesNewGiftsAndSeatEffectsButNotOldOnes() {
        val a = account("Ali", 0); val b = account("Bea", 0)
        // A gift record with timestamp 1 is older than entering the room; the final assertion
        // checks its effect never shows.
        room(a to "Ali", b to "Bea", extra = mapOf("gifts" to mapOf("old" to mapOf("giftId" to "car", "effect" to "car_effect", "sound" to "car_sound", "timestamp" to 1L))))
        val act = enter(b)
        // what the sender's device writes (SendGiftRecordHandler.writeGiftAfterDeduction)
        TestServer.put("rooms/$room/gifts/new", mapOf("giftId" to "crown", "senderName" to "Ali", "name" to "Crown", "image" to "gift_crown",
            "sound" to "crown_sound", "effect" to "crown_effect", "targetMics" to listOf(2), "timestamp" to System.currentTimeMillis()))
        await(10_000) { shownWith("👑") && shownWith("🎁 Ali أرسل Crown") }
        // an admin gift ("-" id) shows its own media from gifts/{id}
        val admin = "-A" + System.nanoTime()
        // An id starting with "-" marks an admin gift, whose media is read from gifts/{id}; the
        // image URL points at the test server.
        TestServer.put("gifts/$admin", mapOf("name" to "Comet", "imageUrl" to TestServer.server.baseUrl + "/media/comet.png"))
        try {
            TestServer.put("rooms/$room/gifts/admin", mapOf("giftId" to admin, "senderName" to "Ali", "name" to "Comet", "effect" to "star", "timestamp" to System.currentTimeMillis()))
            await(10_000) { shownWith("🎁 Ali أرسل Comet") }
        } finally { TestServer.put("gifts/$admin", null) }
        TestServer.put("rooms/$room/activeEffects/e1", mapOf("micIndex" to 2, "effect" to "rose_effect", "type" to "gift"))
        // The seat effect must be shown and its activeEffects entry deleted, so an effect plays
        // once and is consumed.
        await(10_000) { shownWith("🎁 وردة") && TestServer.get("rooms/$room/activeEffects") == null }
        assertFalse(shownWith("🚗"))
        // Finishing the activity detaches its listeners from this room before the next test.
        act.finish()
    }

    @Test fun privateGiftFromAChatRefusedWithTooFewCoinsThenSent() {
        val b = account("Bea", 0); val a = account("Ali", 5)
        val chat = Robolectric.buildActivity(PrivateChatActivity::class.java,
            Intent(host, PrivateChatActivity::class.java).putExtra("otherUid", b.uid).putExtra("otherDisplayId", did(b))).setup().get()
        // Opens a fresh gift list each call and picks item 0, the Rose at 10 coins.
        val rose = { dialogOf { chat.findViewById<View>(R.id.btnPrivateGift).performClick() }.listView.performItemClick(null, 0, 0) }   // Rose (10)
        rose()
        await(10_000) { ShadowToast.getTextOfLatestToast() == "❌ رصيدك غير كافٍ، يلزم 10 كوينز" }
        assertEquals(5L, long("users/${a.uid}/coins"))
        TestServer.put("users/${a.uid}/coins", 100)
        rose()
        // From 100 coins one Rose leaves 90; the receiver gets 10 × 100 = 1000, counted both in
        // diamondsFromPrivate and in diamonds.
        awaitTree("users/${a.uid}/coins" to 90L, "users/${b.uid}/diamondsFromPrivate" to 1000L, "users/${b.uid}/diamonds" to 1000L)
        await { ShadowToast.getTextOfLatestToast() == "🎁 أرسلت وردة إلى Bea" }
        val chatPath = "chats/${ChatPair.id(a.uid, b.uid)}"
        // The chat key comes from ChatPair.id of both uids; both the chat's last text and a
        // message must be written.
        await { TestServer.get("$chatPath/meta/lastText") == "🎁 هدية خاصة" && TestServer.get("$chatPath/messages") != null }
        assertEquals("🎁 أرسل وردة", ((TestServer.get("$chatPath/messages") as Map<*, *>).values.single() as Map<*, *>)["text"])
        // Two roses at once with the coins for one: one is sent, the other refused.
        TestServer.put("users/${a.uid}/coins", 10)
        // Two sheets are opened before either is used, so both sends start with the same 10-coin
        // balance.
        val sheets = List(2) { dialogOf { chat.findViewById<View>(R.id.btnPrivateGift).performClick() } }
        val toasts = ShadowToast.shownToastCount()
        sheets.forEach { it.listView.performItemClick(null, 0, 0) }
        // Both sends must answer with a toast, one success and one refusal, before balances are
        // checked.
        await(10_000) { ShadowToast.shownToastCount() >= toasts + 2 }
        // Only one Rose goes through: coins 10 → 0 and diamonds 1000 → 2000, never 3000.
        awaitTree("users/${a.uid}/coins" to 0L, "users/${b.uid}/diamonds" to 2000L)
    }
}
