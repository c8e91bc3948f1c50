/*
 * Exercises CP relations, love and friendship pairs, between two accounts through RoomActivity,
 * reading and writing server data via TestServer. setUp creates a room and two accounts, b before
 * a, so a is the account signed in when a test first enters. signIn switches users only after
 * closing every room opened so far. Seats are written straight into the room's mics, and the
 * user's options come from a long-press on a seat. Helpers poll while advancing the main looper,
 * so the recycler binds and animations run. Results are checked on the server (coins, requests,
 * partner fields, pairs, chat) and on the room's card and overlay.
 */
package com.valmerix.app

import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.valmerix.app.TestServer.await
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** CP relations between two accounts, from the room's seats and dialogs. */
@RunWith(ServerTestRunner::class)
class CpJobsTest {
    /**
     * The prefixed time keeps the emails and the room key unique per test instance.
     */
    private val id = "cp" + System.nanoTime()
    private val room = "r$id"
    /**
     * Every entered room is kept here so that signIn and close can shut it down.
     */
    private val open = ArrayList<ActivityController<RoomActivity>>()

    /**
     * did holds the account's displayId, which seats, requests and partner fields use to name the
     * user.
     */
    private class Account(val email: String, val uid: String, val did: String)

    /**
     * Sets name, gender and coins on the new user's node, then reads back the displayId the server
     * assigned.
     */
    private fun account(tag: String, name: String, gender: String, coins: Long): Account {
        val u = TestServer.signUp("$tag$id@test.local")
        TestServer.put("users/${u.uid}/name", name)
        TestServer.put("users/${u.uid}/gender", gender)
        TestServer.put("users/${u.uid}/coins", coins)
        return Account(u.email!!, u.uid, TestServer.get("users/${u.uid}/displayId").toString())
    }

    private fun signIn(a: Account) {
        // The previous user's rooms are closed first, so their screens don't keep running under
        // the next user.
        open.forEach(VoiceCpRooms::close); open.clear()
        TestServer.signOut()
        // "secret1" is the password the sign-ups use.
        TestServer.signIn(a.email, "secret1")
    }

    /**
     * The hook gets the activity before the test goes on, so a caller can watch views from their
     * first change, as the banner test does.
     */
    private fun enter(before: (RoomActivity) -> Unit = {}): RoomActivity = VoiceCpRooms.enter(room, before).also { open.add(it) }.get()

    /**
     * The seat entry names the user by displayId and uid and copies the name the server holds.
     */
    private fun seat(i: Int, a: Account) =
        TestServer.put("rooms/$room/mics/seat_$i", mapOf("userId" to a.did, "uid" to a.uid, "name" to TestServer.get("users/${a.uid}/name"), "index" to i, "muted" to false))

    /**
     * Steps the main looper in 20 ms slices, so frames(200) runs 10 steps and frame-driven work
     * progresses one step at a time.
     */
    private fun frames(ms: Long) { repeat((ms / 20).toInt()) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)) } }

    /** Long-press on seat [i] once it shows [name], then the item [label] of the user's options. */
    private fun seatOption(act: RoomActivity, i: Int, name: String, label: String) {
        // Each poll advances 40 ms of frames. The holder appears only after the recycler binds the
        // seat, and its name only after the seat data arrives.
        await(10_000) { frames(40); act.micRecycler.findViewHolderForAdapterPosition(i)?.itemView?.findViewById<TextView>(R.id.txtName)?.text?.toString() == name }
        act.micRecycler.findViewHolderForAdapterPosition(i)!!.itemView.findViewById<View>(R.id.micContainer).performLongClick()
        val d = ShadowAlertDialog.getLatestAlertDialog()
        // The option labels are read from the dialog's list, and the one equal to label is clicked
        // by its index.
        val items = (0 until d.listView.adapter.count).map { d.listView.adapter.getItem(it).toString() }
        shadowOf(d).clickOnItem(items.indexOf(label))
    }

    private fun card(act: RoomActivity, id: Int): String? = act.window.decorView.findViewById<TextView>(id)?.text?.toString()

    private fun requestDialog(): AlertDialog {
        // Both the title and isShowing are checked, so a dismissed dialog or a dialog of another
        // kind is not taken.
        await(10_000) { ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).title == "❤️ طلب سي بي حب" && it.isShowing } == true }
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    private fun partners(a: Account, b: Account) {
        // Both sides get the same since value, as an accepted request leaves them.
        val since = System.currentTimeMillis()
        TestServer.put("users/${a.uid}/cpPartner", b.did); TestServer.put("users/${a.uid}/cpSince", since)
        TestServer.put("users/${b.uid}/cpPartner", a.did); TestServer.put("users/${b.uid}/cpSince", since)
    }

    private fun toast(text: String) = await(10_000) { ShadowToast.getTextOfLatestToast() == text }

    /** The hearts between partners: an emoji TextView of the overlay (the card's heart has an id). */
    private fun hearts(act: RoomActivity) = VoiceCpRooms.views(act.window.decorView).any { it is TextView && it.id == View.NO_ID && it.text.toString() in setOf("💕", "❤️", "💗") }

    private fun setUp(): Pair<Account, Account> {
        // The owner is "nobody", so neither test account owns the room.
        TestServer.put("rooms/$room", mapOf("roomId" to room, "title" to "CP", "owner" to "nobody", "level" to 1))
        val b = account("b", "Bee", "female", 0)
        // a gets 100,000 coins, more than the 80,000 a request costs in these tests.
        val a = account("a", "Ay", "male", 100_000)
        return a to b
    }

    @After fun close() { open.forEach(VoiceCpRooms::close); TestServer.signOut() }

    @Test fun loveRequestTakesTheCoinsAndRejectingRefundsThem() {
        val (a, b) = setUp()
        seat(1, b)
        val act = enter()
        seatOption(act, 1, "Bee", "💕 طلب سي بي حب")
        await(10_000) { ShadowToast.getTextOfLatestToast()?.startsWith("💕 أرسلت طلب سي بي لـ Bee") == true }
        // 100,000 − 80,000 = 20,000: the request takes its price as soon as it is sent.
        assertEquals(20_000L, TestServer.get("users/${a.uid}/coins"))
        val req = (TestServer.get("users/${b.uid}/cpRequests") as Map<*, *>).values.single() as Map<*, *>
        assertEquals(a.did to "love", req["from"] to req["type"])

        signIn(b)
        enter()
        // b declines, and the wait then needs a's coins back at 100,000 and b's requests gone.
        requestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        await(10_000) { TestServer.get("users/${a.uid}/coins") == 100_000L && TestServer.get("users/${b.uid}/cpRequests") == null }
    }

    @Test fun acceptedLoveShowsTheCardOnBothSidesAndHeartsBetweenTheirSeats() {
        val (a, b) = setUp()
        // The request is written straight into b's requests, as a would leave it, so only
        // acceptance is exercised.
        TestServer.put("users/${b.uid}/cpRequests/k1", mapOf("from" to a.did, "type" to "love", "at" to 1L))
        seat(1, a)
        signIn(b)
        val act = enter()
        val d = requestDialog()
        // The dialog message starts with the sender's name.
        assertTrue(shadowOf(d).message.toString().startsWith("Ay "))
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        toast("تم قبول السي بي مع Ay 💞")
        assertEquals(b.did, TestServer.get("users/${a.uid}/cpPartner"))
        assertEquals(a.did, TestServer.get("users/${b.uid}/cpPartner"))
        assertEquals(TestServer.get("users/${a.uid}/cpSince"), TestServer.get("users/${b.uid}/cpSince"))
        await { TestServer.get("users/${b.uid}/cpRequests") == null }
        await(10_000) { card(act, R.id.txtCpNameB) == "Ay" }
        assertEquals(listOf("Bee", "سي بي حب", L10n.t("المستوى %1\$d", 1), "معاً منذ شوي"),
            listOf(R.id.txtCpNameA, R.id.txtCpType, R.id.txtCpLevel, R.id.txtCpSince).map { card(act, it) })
        // No overlay hearts yet, since only a sits; b has no seat. The card's heart has an id, so
        // hearts() counts only views without one.
        assertEquals(false, hearts(act))
        act.findViewById<View>(R.id.btnMic).performClick()
        // Tapping the mic puts b on seat 0; hearts appear only once both partners sit.
        await(10_000) { TestServer.get("rooms/$room/mics/seat_0/userId") == b.did }
        await(10_000) { frames(200); hearts(act) }

        signIn(a)
        val banner = ArrayList<String>()
        // The watcher is attached before the room goes on, since the banner text may be replaced
        // soon after it shows.
        val actA = enter { it.findViewById<TextView>(R.id.tvEntryBanner).addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(t: CharSequence?, s: Int, c: Int, n: Int) {}
            override fun onTextChanged(t: CharSequence?, s: Int, c: Int, n: Int) { banner.add(t.toString()) }
            override fun afterTextChanged(t: android.text.Editable?) {}
        }) }
        // The banner names the partner by displayId. After this wait, the room's chat must hold
        // the partner's entry line exactly once, so entering writes it only one time.
        await(10_000) { card(actA, R.id.txtCpNameB) == "Bee" && banner.any { "💕 حبيبك/حبيبتك ${b.did}" in it } }
        // the partner's entry line, written once into the room's chat
        await(10_000) { (TestServer.get("rooms/$room/chat") as? Map<*, *>)?.values?.count { (it as Map<*, *>)["text"] == "💕 حبيبك/حبيبتك Ay دخّل وياك 💕" } == 1 }
    }

    @Test fun supportRaisesTheLevelShownOnTheCard() {
        val (a, b) = setUp()
        partners(a, b)
        val levels = ArrayList<Int>()
        // Gives 150,000 coins of support; the callback receives each new level.
        CpManager.addCpSupport(room, a.uid, b.did, 150_000) { levels.add(it) }
        // The pair node's type is written as well once the level is reached.
        await(10_000) { levels == listOf(2) && TestServer.get("cpPairs/${CpManager.pairKey(a.uid, b.uid)}/type") == "love" }
        val pair = TestServer.get("cpPairs/${CpManager.pairKey(a.uid, b.uid)}") as Map<*, *>
        assertEquals(listOf(150_000L, 2L), listOf(pair["support"], pair["level"]))
        await { (TestServer.get("rooms/$room/chat") as? Map<*, *>)?.values?.any { (it as Map<*, *>)["text"] == "💕 ارتفعت مستوى العلاقة — المستوى 2" } == true }
        val act = enter()
        await(10_000) { card(act, R.id.txtCpLevel) == L10n.t("المستوى %1\$d", 2) }
    }

    @Test fun breakingTheCpClearsBothSidesAndTheCard() {
        val (a, b) = setUp()
        partners(a, b)
        val act = enter()
        await(10_000) { card(act, R.id.txtCpNameB) == "Bee" }
        // a takes seat 0, so the break option is picked on a's own seat, which shows "Ay".
        act.findViewById<View>(R.id.btnMic).performClick()
        seatOption(act, 0, "Ay", "💔 فك السي بي")
        // Confirms the break in the confirmation dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        toast("فككت السي بي 💔")
        await(10_000) { listOf(a.uid, b.uid).all { TestServer.get("users/$it/cpPartner") == null && TestServer.get("users/$it/cpSince") == null } }
        await(10_000) { card(act, R.id.txtCpNameB) == null }
    }

    @Test fun requestRefusedForTooFewCoinsAndALoveOfOneGenderWhileFriendshipGoesThrough() {
        val (a, b) = setUp()
        TestServer.put("users/${a.uid}/coins", 50_000L)
        seat(1, b)
        val act = enter()
        seatOption(act, 1, "Bee", "💕 طلب سي بي حب")
        // 50,000 is below the 80,000 price, shown with grouping separators.
        toast("ما يكفيك كوينز 🪙 — السي بي بـ ${"%,d".format(80_000L)}")
        TestServer.put("users/${a.uid}/coins", 100_000L)
        // Both accounts are now male, so a love request is refused.
        TestServer.put("users/${b.uid}/gender", "male")
        seatOption(act, 1, "Bee", "💕 طلب سي بي حب")
        toast("علاقة الحب لازم تكون بين شب وبنت — حدّد الجنس من البروفايل")
        // The refused requests took no coins and wrote no request.
        assertEquals(100_000L, TestServer.get("users/${a.uid}/coins"))
        assertNull(TestServer.get("users/${b.uid}/cpRequests"))
        seatOption(act, 1, "Bee", "🤝 طلب سي بي صداقة")
        toast("🤝 أرسلت طلب سي بي صداقة لـ Bee — خُصمت 80,000 🪙 منك، ترجعلك إذا رفض")
        // A friendship request passes with the same genders and takes 80,000.
        assertEquals(20_000L, TestServer.get("users/${a.uid}/coins"))
        assertEquals("friend", ((TestServer.get("users/${b.uid}/cpRequests") as Map<*, *>).values.single() as Map<*, *>)["type"])
    }
}
