/*
 * Exercises MainActivity's home and rooms tabs against the test server: banners, trending and live
 * rooms, room and user search, the lucky-pool bar, creating one's own room, the daily check-in and
 * the wheel. Each test writes its fixture under keys made unique by id and digits, starts
 * MainActivity through tab, then settles the main looper until the UI or the tree shows the
 * expected state. Navigation is checked by reading the next started intent rather than running the
 * target screen, except for the wheel, whose controller is also tracked. Every activity controller
 * is torn down after each test in reverse creation order, then the user is signed out.
 */
package com.valmerix.app

import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.valmerix.app.TestServer.await
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale

/** The home and rooms tabs of MainActivity, the daily check-in and the wheel. */
@RunWith(ServerTestRunner::class)
class HomeRoomsJobsTest {
    /**
     * A nanoTime suffix keeps banner, room and user keys distinct between tests.
     */
    private val id = "h" + System.nanoTime()
    /**
     * The last nine digits of nanoTime serve as numeric display and special ids, which search
     * treats as ids rather than names.
     */
    private val digits = System.nanoTime().toString().takeLast(9)
    /**
     * Every activity built here is recorded, so tearDown can pause, stop and destroy it even when
     * a test fails midway.
     */
    private val controllers = ArrayList<ActivityController<*>>()
    private lateinit var main: MainActivity

    /**
     * Reverse order destroys later screens, such as the wheel, before the MainActivity that
     * launched them.
     */
    @After fun tearDown() { controllers.reversed().forEach { it.pause().stop().destroy() }; TestServer.signOut() }

    /** Runs the main looper, its clock moving in small steps, until [cond] holds. */
    private fun settle(cond: () -> Boolean) = await(15_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); cond() }

    /** Starts the program with a signed-in user and shows the tab [navId] through the bottom navigation. */
    private inline fun <reified F : Fragment> tab(navId: Int): F {
        // Building the activity runs through resume; the rooms fragment showing is taken as the
        // sign startup is done.
        main = Robolectric.buildActivity(MainActivity::class.java).setup().also { controllers.add(it) }.get()
        settle { main.supportFragmentManager.fragments.any { it is RoomsFragment && it.isVisible } }
        main.findViewById<View>(navId).performClick()
        // Waits for a visible fragment of type F; reified F lets the check and cast use the real
        // class.
        settle { main.supportFragmentManager.fragments.any { it is F && it.isVisible } }
        // Returns the first fragment of that type, visible or not; the prior wait makes it the
        // shown one.
        return main.supportFragmentManager.fragments.first { it is F } as F
    }

    private fun texts(v: View): List<String> =
        if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) } else listOfNotNull((v as? TextView)?.text?.toString())

    /** The row of [rv] that shows [text], scrolled to from the adapter position [pos]. */
    private fun row(rv: RecyclerView, text: String, pos: () -> Int = { 0 }): View {
        var found: View? = null
        settle {
            // pos may be -1 while the list has not loaded the item, from indexOfFirst; it is
            // clamped to 0 and retried each poll.
            rv.scrollToPosition(pos().coerceAtLeast(0))
            found = (0 until rv.childCount).map { rv.getChildAt(it) }.firstOrNull { r -> texts(r).any { text in it } }
            found != null
        }
        return found!!
    }

    /**
     * nextStartedActivity removes the intent it returns, so each call consumes one launch; a
     * second call expects a new one.
     */
    private fun started(cls: Class<*>): Intent {
        var i: Intent? = null
        settle { i = shadowOf(main).nextStartedActivity; i != null }
        assertEquals(cls.name, i!!.component?.className)
        return i!!
    }

    /**
     * Writes the query and presses enter; any navigation that results is read with started.
     */
    private fun rooms(f: RoomsFragment, query: String) {
        f.requireView().findViewById<EditText>(R.id.etSearch).setText(query)
        f.requireView().findViewById<Button>(R.id.btnSearchEnter).performClick()
    }

    /**
     * Writes a room with level 3; extra may add or replace fields such as members or stats.
     */
    private fun room(key: String, title: String, owner: String, extra: Map<String, Any?> = emptyMap()) =
        TestServer.put("rooms/$key", mapOf("roomId" to key, "title" to title, "owner" to owner, "level" to 3) + extra)

    @Test fun homeShowsTheNewestBannerAndItsPreview() {
        TestServer.signUp()
        // The 'at' value lies beyond the current millisecond clock, so this banner sorts newest
        // against any others in the tree.
        TestServer.put("homeBanners/$id", mapOf("title" to "News $id", "linkType" to "room", "linkValue" to "R$id", "at" to 4_000_000_000_000L))
        val home = tab<HomeFragment>(R.id.nav_home)
        row(home.requireView().findViewById(R.id.bannerRecycler), "News $id").performClick()
        val preview = ShadowDialog.getLatestDialog().window!!.decorView
        assertEquals("News $id", preview.findViewById<TextView>(R.id.tvBannerPreviewTitle).text.toString())
        assertTrue(preview.findViewById<TextView>(R.id.tvBannerPreviewInfo).text.contains("🔗 مرتبط بروم: R$id"))
    }

    @Test fun homeTrendingRoomShowsItsOwnerAndATapOpensIt() {
        TestServer.signUp()
        TestServer.put("users/o$id/displayId", "D$digits")
        // A very large support total places this room among the trending rows.
        room("T$id", "Top $id", "o$id", mapOf("stats" to mapOf("support" to 9_000_000_000_000L, "gifts" to 2)))
        val home = tab<HomeFragment>(R.id.nav_home)
        val r = row(home.requireView().findViewById(R.id.trendingRecycler), "Top $id")
        // The owner's display id arrives by a separate read after the row is bound, hence the
        // wait.
        settle { "المالك: D$digits" in texts(r) }
        r.findViewById<Button>(R.id.btnEnterTrend).performClick()
        assertEquals("T$id", started(RoomActivity::class.java).getStringExtra("roomId"))
    }

    @Test fun roomsTabListsLiveRoomsWithTheirOwnersAndEntersOne() {
        TestServer.signUp()
        TestServer.put("users/o$id/displayId", "D$digits")
        room("L$id", "Live $id", "o$id", mapOf("members" to mapOf("a" to mapOf("role" to "user"), "b" to mapOf("role" to "admin"))))
        val f = tab<RoomsFragment>(R.id.nav_rooms)
        // Scrolls to this room's position in the fragment's list, since it may sit below the rows
        // on screen.
        val r = row(f.requireView().findViewById(R.id.roomsRecycler), "Live $id") { f.roomsList.indexOfFirst { it.roomId == "L$id" } }
        settle { "المالك: D$digits" in texts(r) }
        // The member count is the number of entries under members, here 2, whatever their roles.
        assertEquals("2", r.findViewById<TextView>(R.id.tvRoomMembers).text.toString())
        r.findViewById<Button>(R.id.btnEnterRoom).performClick()
        assertEquals("L$id", started(RoomActivity::class.java).getStringExtra("roomId"))
    }

    @Test fun roomSearchByNameAndBySpecialIdAndForNothing() {
        TestServer.signUp()
        room("N$id", "Name $id", "o$id")
        room("S$id", "Special $id", "o$id")
        // A special-id record maps the numeric digits to room S with an expiry an hour ahead, so
        // it is still valid.
        TestServer.put("roomSpecialOwners/$digits", mapOf("roomId" to "S$id", "expiry" to System.currentTimeMillis() + 3_600_000))
        val f = tab<RoomsFragment>(R.id.nav_rooms)
        settle { f.roomsList.any { it.roomId == "S$id" } }
        // The query differs in case from the title, so title search is case-insensitive.
        rooms(f, "name $id")
        assertEquals("N$id", started(RoomActivity::class.java).getStringExtra("roomId"))
        rooms(f, digits)
        assertEquals("S$id", started(RoomActivity::class.java).getStringExtra("roomId"))
        // An empty query is refused with a toast and starts nothing.
        rooms(f, "")
        assertEquals("اكتب اسم أو معرّف الروم", ShadowToast.getTextOfLatestToast())
        // Typing alone filters the list and shows the empty state; pressing enter afterwards looks
        // for a match and reports none.
        f.requireView().findViewById<EditText>(R.id.etSearch).setText("none $id")
        val empty = f.requireView().findViewById<TextView>(R.id.tvEmptyState)
        settle { empty.visibility == View.VISIBLE && empty.text == "لا توجد نتائج" }
        f.requireView().findViewById<Button>(R.id.btnSearchEnter).performClick()
        settle { ShadowToast.getTextOfLatestToast() == "لا يوجد روم مطابق" }
    }

    @Test fun userSearchFindsAUserByIdAndBySpecialIdAndOpensTheProfile() {
        TestServer.signUp()
        TestServer.put("users/u$id", mapOf("displayId" to "7$digits", "name" to "Sam $id"))
        // The user is found both through a specialOwners record keyed by the S-prefixed id and
        // through the plain display id.
        TestServer.put("specialOwners/S$digits", mapOf("uid" to "u$id", "expiry" to System.currentTimeMillis() + 3_600_000))
        val f = tab<RoomsFragment>(R.id.nav_rooms)
        f.requireView().findViewById<View>(R.id.btnTabUsers).performClick()
        val et = f.requireView().findViewById<EditText>(R.id.etSearch)
        val rv = f.requireView().findViewById<RecyclerView>(R.id.roomsRecycler)
        et.setText("S$digits")
        // The rows update as the text changes; no enter press is needed for user search.
        row(rv, "Sam $id")
        et.setText("7$digits")
        row(rv, "Sam $id").findViewById<View>(R.id.btnUserProfile).performClick()
        assertEquals("u$id", started(OtherProfileActivity::class.java).getStringExtra("otherUid"))
    }

    @Test fun luckyBarShowsThePoolMyCoinsAndANewWin() {
        val me = TestServer.signUp()
        TestServer.put("users/${me.uid}/coins", 1234)
        // A win written before the tab opens; the new-win check below looks only for the one added
        // later.
        TestServer.put("luckyGiftPool/wins/w${id}a", mapOf("name" to "Old $id", "amount" to 10, "multiplier" to 2))
        val f = tab<RoomsFragment>(R.id.nav_rooms)
        val v = f.requireView()
        // Both lines are waited for: the balance formatted with grouping, e.g. 1,234, and the pool
        // line's prefix.
        settle { v.findViewById<TextView>(R.id.tvMyBalance).text == "💰 رصيدي: ${"%,d".format(1234)}" && v.findViewById<TextView>(R.id.tvPotBalance).text.startsWith("🎰 البركة: ") }
        // The new win is written only after the wins listener is subscribed, so it arrives as a
        // live event.
        settle { TestServer.subscribed("luckyGiftPool/wins") }
        TestServer.put("luckyGiftPool/wins/w${id}b", mapOf("name" to "New $id", "amount" to 15000, "multiplier" to 5))
        // The winners line is formatted with the multiplier and the grouped amount, e.g. 15,000.
        settle { texts(v.findViewById(R.id.llWinners)).any { it == String.format("🎉 New $id ×%d ربح %,d 🪙", 5, 15000) } }
        assertEquals(View.VISIBLE, v.findViewById<View>(R.id.hsvWinners).visibility)
    }

    @Test fun createMyRoomOpensItAndThePlusOpensItAgain() {
        val me = TestServer.signUp()
        // The user's display id becomes the key of the room they create.
        val did = TestServer.get("users/${me.uid}/displayId").toString()
        val f = tab<RoomsFragment>(R.id.nav_rooms)
        f.requireView().findViewById<View>(R.id.btnAddRoom).performClick()
        var dlg: AlertDialog? = null
        settle { dlg = ShadowAlertDialog.getLatestAlertDialog(); dlg?.isShowing == true }
        (shadowOf(dlg).view as EditText).setText("My room $id")
        dlg!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals(did, started(RoomActivity::class.java).getStringExtra("roomId"))
        // The new room node holds exactly these four fields, with level 1 read back as a Long.
        assertEquals(mapOf("roomId" to did, "title" to "My room $id", "owner" to me.uid, "level" to 1L), TestServer.get("rooms/$did"))
        // The user's roomId is written after the room, so it is awaited before pressing plus
        // again.
        settle { TestServer.get("users/${me.uid}/roomId") == did }
        f.requireView().findViewById<View>(R.id.btnAddRoom).performClick()
        // With roomId set, the plus button opens the existing room instead of asking for a title.
        assertEquals(did, started(RoomActivity::class.java).getStringExtra("roomId"))
    }

    /** Opens the daily tasks dialog from the rooms tab and presses its claim button once it offers a claim. */
    private fun claim(f: RoomsFragment): Button {
        f.requireView().findViewById<View>(R.id.btnTasks).performClick()
        val root = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).view as ViewGroup
        // The claim button is the last child of the dialog's root view.
        val btn = root.getChildAt(root.childCount - 1) as Button
        // The button becomes enabled with the claim label only after the check-in record is read.
        settle { btn.isEnabled && btn.text == "سحب" }
        btn.performClick()
        return btn
    }

    /** The claim's toast names [coins], and the user's coins in the tree are [total]. */
    private fun paid(uid: String, coins: Int, total: Long) {
        settle { ShadowToast.getTextOfLatestToast() == "كفو! تم إضافة $coins كوينز لرصيدك" }
        // The balance is compared as a Long, the type the tree returns for whole numbers.
        assertEquals(total, TestServer.get("users/$uid/coins"))
    }

    /**
     * Yesterday's date in the record's yyyy-MM-dd form, using the US locale so digits are ASCII.
     */
    private val yesterday get() = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(System.currentTimeMillis() - 86_400_000L))

    /** A day passes: the record's last check-in becomes yesterday. */
    private fun nextDay(uid: String) = TestServer.put("users/$uid/dailyCheckIn/lastCheckInDay", yesterday)

    @Test fun checkInOnceADayAndAgainTheNextDay() {
        val me = TestServer.signUp().uid
        val f = tab<RoomsFragment>(R.id.nav_rooms)
        claim(f)
        // Day 1 pays 300, from a balance of 0.
        paid(me, 300, 300L)
        claim(f)
        // A second claim the same day is refused with a toast, the dialog closes and the balance
        // stays 300.
        settle { ShadowToast.getTextOfLatestToast() == "🙌 تمت مكافأة اليوم من قبل! درت" && !ShadowAlertDialog.getLatestAlertDialog().isShowing }
        assertEquals(300L, TestServer.get("users/$me/coins"))
        nextDay(me)
        claim(f)
        // Day 2 pays 400, so 300 + 400 = 700, and currentDay becomes 2.
        paid(me, 400, 700L)
        assertEquals(2L, TestServer.get("users/$me/dailyCheckIn/currentDay"))
    }

    @Test fun theSeventhDayCompletesTheWeekAndTheNextDayStartsItAgain() {
        val me = TestServer.signUp().uid
        // The record is set as if day 6 was claimed yesterday, so the next claim is day 7.
        TestServer.put("users/$me/dailyCheckIn", mapOf("currentDay" to 6, "completed" to false, "lastCheckInDay" to yesterday))
        val f = tab<RoomsFragment>(R.id.nav_rooms)
        val btn = claim(f)
        // Day 7 pays 1000, and the button then shows the completed label and stays disabled.
        paid(me, 1000, 1000L)
        settle { btn.text == "مكتمل" && !btn.isEnabled }
        nextDay(me)
        claim(f)
        // After a completed week the next day starts over at day 1: 300 more makes 1300 and
        // currentDay is 1.
        paid(me, 300, 1300L)
        assertEquals(1L, TestServer.get("users/$me/dailyCheckIn/currentDay"))
    }

    @Test fun wheelSpinPaysThePrizeIntoMyCoins() {
        val me = TestServer.signUp()
        val f = tab<RoomsFragment>(R.id.nav_rooms)
        f.requireView().findViewById<View>(R.id.btnWheel).performClick()
        // The wheel is built from the intent the rooms tab started, and tracked so tearDown
        // destroys it.
        val w = Robolectric.buildActivity(DailyWheelActivity::class.java, started(DailyWheelActivity::class.java)).setup().also { controllers.add(it) }.get()
        val spin = w.findViewById<Button>(R.id.btnSpin)
        settle { spin.isEnabled }
        // the prize shows until the status read after it puts the last prize in its place
        val shown = ArrayList<String>()
        // Every text set on the result view is recorded, because a later status read replaces the
        // prize text.
        w.tvResult.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(t: CharSequence?, s: Int, c: Int, n: Int) {}
            override fun onTextChanged(t: CharSequence?, s: Int, c: Int, n: Int) { shown.add(t.toString()) }
            override fun afterTextChanged(t: android.text.Editable?) {}
        })
        spin.performClick()
        settle { shown.any { it.startsWith("🎉") } }
        // The prize is not fixed, so the expected text is derived from the balance the spin wrote,
        // starting from 0.
        val coins = TestServer.get("users/${me.uid}/coins") as Long
        assertEquals("🎉 $coins coins", shown.first { it.startsWith("🎉") })
        // After a spin the button stays disabled and the status switches to the come-back-later
        // text.
        settle { !spin.isEnabled && w.findViewById<TextView>(R.id.tvWheelStatus).text.startsWith("عد بعد") }
        // The rooms tab's balance line follows the new coin total.
        settle { f.requireView().findViewById<TextView>(R.id.tvMyBalance).text == "💰 رصيدي: ${"%,d".format(coins)}" }
    }
}
