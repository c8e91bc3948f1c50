/*
 * Exercises RoomActivity, RoomActivityV2 and the room managers with accounts on TestServer. The
 * other user's part is written straight into the tree. A room is keyed by its owner's display id,
 * so the room, its owner and the owner's member entry share one id. enter opens a room as
 * RoomManager.openRoom does and waits until the membership is written and the activity reports it
 * has joined. Entered controllers are kept in open and destroyed after each test if still alive,
 * and then the session is signed out. Dialog steps go through the latest AlertDialog and pick list
 * items by label.
 */
package com.valmerix.app

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.valmerix.app.TestServer.await
import com.valmerix.app.TestServer.get
import com.valmerix.app.TestServer.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/**
 * The room screen's jobs with two accounts against the server's stand-in. The app holds one
 * session, so where the job is one user's the other user's part is his writes in the tree.
 */
@RunWith(ServerTestRunner::class)
class RoomJobsTest {
    /**
     * A started plain Activity used as the Context for Intents and as the screen that openRoom
     * starts from.
     */
    private val host = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * Controllers of the room screens, so that close can end those still alive.
     */
    private val open = ArrayList<ActivityController<*>>()

    @After fun close() {
        // Screens already destroyed are skipped.
        open.forEach { if (!it.get().isDestroyed) it.pause().stop().destroy() }
        TestServer.signOut()
    }

    /** A new account named [name], left signed in; its uid and display id. */
    private fun user(name: String): Pair<String, String> {
        val u = TestServer.signUp()
        put("users/${u.uid}/name", name)
        // The uid is used for users/ paths, and the display id for room and member keys.
        return u.uid to get("users/${u.uid}/displayId").toString()
    }

    /** Alice's room as RoomManager.createRoom writes it, Alice signed in; the room and her uid. */
    private fun aliceRoom(): Pair<String, String> {
        val (aliceUid, alice) = user("Alice")
        // The room node is keyed by Alice's display id, and its level is 1.
        put("rooms/$alice", mapOf("roomId" to alice, "title" to "Alice room", "owner" to aliceUid, "level" to 1))
        return alice to aliceUid
    }

    /** Bob's account (signed out again), then Alice's room with Alice signed in. */
    private fun aliceRoomAndBob(): Triple<String, String, String> {
        // Bob is made first, so Alice, signed up last, holds the session.
        val (_, bob) = user("Bob")
        TestServer.signOut()
        val (room, aliceUid) = aliceRoom()
        return Triple(room, aliceUid, bob)
    }

    /** Bob, signed in, in Alice's room: the screen, the room, Bob's uid and display id. */
    private fun bobInAlicesRoom(): Bob {
        val (room, _) = aliceRoom()
        TestServer.signOut()
        // After Alice's room exists, Bob becomes the session and enters it.
        val (bobUid, bob) = user("Bob")
        return Bob(enter(room, bob), room, bobUid, bob)
    }

    private data class Bob(val act: RoomActivity, val room: String, val uid: String, val did: String)

    /** The room as RoomManager.openRoom starts it, once my membership is written. */
    private fun enter(roomId: String, me: String): RoomActivity {
        /**
         * openRoom records a started Intent on host, and the room screen is built from that
         * Intent.
         */
        RoomManager.openRoom(host, roomId)
        val ctl = Robolectric.buildActivity(RoomActivity::class.java, shadowOf(host).nextStartedActivity).setup()
        open.add(ctl)
        /**
         * Waits for both the member node and alreadyJoined, so later taps act on a screen that has
         * joined.
         */
        await(10_000) { get("rooms/$roomId/members/$me") != null && ctl.get().alreadyJoined }
        return ctl.get()
    }

    /** Bob in the members of [room], as his RoomMemberManager.joinRoom writes it. */
    private fun bobJoins(room: String, bob: String) = put("rooms/$room/members/$bob", mapOf("userId" to bob, "name" to "Bob"))

    /**
     * Gives the main looper 50 ms for adapter and layout work.
     */
    private fun tick() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))

    private fun seat(act: RoomActivity, i: Int): View {
        var v: View? = null
        // Ticks until the seat at adapter position i is laid out, since a holder exists only after
        // layout.
        await(10_000) { tick(); v = act.micRecycler.findViewHolderForAdapterPosition(i)?.itemView; v != null }
        return v!!
    }

    private fun dialog(): AlertDialog {
        await(10_000) { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    /** Taps the item of the latest list dialog whose text is [label]. */
    private fun choose(label: String) {
        val d = dialog()
        // Matches either the L10n.t text or the raw label, so both translated keys and plain texts
        // such as a display id work.
        val i = shadowOf(d).items.indexOfFirst { it.toString() == L10n.t(label) || it.toString() == label }
        // On a miss, the failure message lists the items shown.
        assertTrue("$label in ${shadowOf(d).items.toList()}", i >= 0)
        shadowOf(d).clickOnItem(i)
    }

    private fun yes() = dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()

    private fun toast(text: String) = await(10_000) { ShadowToast.getTextOfLatestToast() == text }

    /** The owner's options for [did] from the members list (btnMembers, the row's message button). */
    private fun optionsFromMembers(act: RoomActivity, did: String) {
        // The member row's message button opens the owner's options for that member.
        act.findViewById<View>(R.id.btnMembers).performClick()
        val list = shadowOf(dialog()).view as ListView
        // Each row is a Triple whose first value is the member's display id.
        val row = (0 until list.adapter.count).first { (list.adapter.getItem(it) as Triple<*, *, *>).first == did }
        list.adapter.getView(row, null, list).findViewById<View>(R.id.btnPrivateMsg).performClick()
    }

    @Test fun createMyRoomEnterItAndSeeMyEntry() {
        val (uid, me) = user("Alice")
        // createRoom starts the room on host itself. The await confirms it did so before enter.
        RoomManager.createRoom(uid, "Alice room", host)
        await(10_000) { shadowOf(host).peekNextStartedActivity() != null }
        // Alice's room id is her display id, and she enters as member me.
        val act = enter(me, me)
        await(10_000) { act.txtRoomName.text.toString() == "Alice room" }
        // The creator's role is owner.
        assertEquals("owner", act.myRole)
        await(10_000) { get("users/$uid/roomId") == me }
        // The member record holds the display id, the name and the role.
        assertEquals(mapOf("userId" to me, "name" to "Alice", "role" to "owner"), get("rooms/$me/members/$me"))
        // The entry banner and the entry line of the chat.
        val banner = act.findViewById<TextView>(R.id.tvEntryBanner)
        await(10_000) { banner.visibility == View.VISIBLE && banner.text.contains("Alice") }
        await(10_000) { act.chatMessages.any { it.isEntry && it.name == "Alice" } }
        // Level 1 shows as Lv.1 Newcomer.
        await(10_000) { act.findViewById<TextView>(R.id.txtRoomLevel).text.toString() == "Lv.1 Newcomer" }
    }

    @Test fun aBannedUserIsSentAwayAndAMissingRoomToo() {
        val (_, me) = user("Bob")
        // Room x<me> has only a ban entry for me and no room data.
        put("rooms/x$me/banned/$me", true)
        RoomManager.openRoom(host, "x$me")
        val banned = Robolectric.buildActivity(RoomActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        // The banned screen finishes itself with a toast.
        await(10_000) { banned.isFinishing }
        assertEquals(L10n.t("أنت محظور من هذه الغرفة"), ShadowToast.getTextOfLatestToast())
        RoomManager.openRoom(host, "y$me")
        val missing = Robolectric.buildActivity(RoomActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        await(10_000) { missing.isFinishing }
        assertEquals(L10n.t("الغرفة غير موجودة"), ShadowToast.getTextOfLatestToast())
        // Opening a missing room does not create it.
        assertNull(get("rooms/y$me"))
    }

    @Test fun takeASeatSeeItInTheGridAndLeaveIt() {
        val (act, room, bobUid, bob) = bobInAlicesRoom()
        // Tapping the empty seat 2 takes it.
        seat(act, 2).findViewById<View>(R.id.micContainer).performClick()
        // The seat is recorded as seat_2 on the user and as index 2 on the screen.
        await(10_000) { get("users/$bobUid/currentMicSeat") == "seat_2" && act.selectedMicIndex == 2 }
        assertEquals(bob, get("rooms/$room/mics/seat_2/userId"))
        await(10_000) { seat(act, 2).findViewById<TextView>(R.id.txtName).text.toString() == "Bob" }
        // A newly taken seat shows zero gifts.
        assertEquals("🎁 0", seat(act, 2).findViewById<TextView>(R.id.txtGifts).text.toString())
        // 90 minutes on the mic count one hour; the half hour left is counted with the next 30 minutes.
        await(10_000) { get("users/$bobUid/micStartTime") != null }
        // Leaving now measures the time from this start, 5400000 ms or 90 minutes ago.
        put("users/$bobUid/micStartTime", System.currentTimeMillis() - 5_400_000)
        seat(act, 2).findViewById<View>(R.id.micContainer).performClick()
        // Leaving sets the seat's userId to an empty string rather than removing it, clears
        // currentMicRoom and sets selectedMicIndex to -1.
        await(10_000) { get("rooms/$room/mics/seat_2/userId") == "" && get("users/$bobUid/currentMicRoom") == null && act.selectedMicIndex == -1 }
        // The empty seat at index 2 reads Mic 3, so labels count from 1.
        await(10_000) { seat(act, 2).findViewById<TextView>(R.id.txtName).text.toString() == "Mic 3" }
        // One whole hour is counted and micStartTime is cleared.
        await(10_000) { get("users/$bobUid/micHoursOnMic") == 1L && get("users/$bobUid/micStartTime") == null }
        seat(act, 2).findViewById<View>(R.id.micContainer).performClick()
        await(10_000) { act.selectedMicIndex == 2 && get("users/$bobUid/micStartTime") != null }
        // A new 30-minute session.
        put("users/$bobUid/micStartTime", System.currentTimeMillis() - 1_800_000)
        seat(act, 2).findViewById<View>(R.id.micContainer).performClick()
        // The 30 minutes left over plus these 30 make a second hour, so the total is 2.
        await(10_000) { get("users/$bobUid/micHoursOnMic") == 2L }
    }

    @Test fun theMicButtonTakesAFreeSeatThenMutesAndUnmutes() {
        val (act, room, _, bob) = bobInAlicesRoom()
        // Seat 0 is taken by someone else, so the mic button has to pick the next free seat.
        put("rooms/$room/mics/seat_0", mapOf("userId" to "someone", "name" to "S", "index" to 0))
        await(10_000) { seat(act, 0).findViewById<TextView>(R.id.txtName).text.toString() == "S" }
        val mic = act.findViewById<View>(R.id.btnMic)
        mic.performClick()
        // Bob lands on seat_1, not muted.
        await(10_000) { get("rooms/$room/mics/seat_1/userId") == bob && act.selectedMicIndex == 1 }
        assertEquals(false, get("rooms/$room/mics/seat_1/muted"))
        // Later taps switch muted on the seat on and off.
        mic.performClick()
        await(10_000) { get("rooms/$room/mics/seat_1/muted") == true }
        assertTrue(act.isMuted)
        mic.performClick()
        await(10_000) { get("rooms/$room/mics/seat_1/muted") == false }
    }

    @Test fun leaveTheRoomFreesMySeatAndMyMembership() {
        val (act, room, _, bob) = bobInAlicesRoom()
        seat(act, 0).findViewById<View>(R.id.micContainer).performClick()
        await(10_000) { get("rooms/$room/mics/seat_0/userId") == bob }
        act.findViewById<View>(R.id.btnExit).performClick()
        // Exit finishes the screen, sets the seat's userId to an empty string and removes the
        // membership.
        await(10_000) { act.isFinishing && get("rooms/$room/mics/seat_0/userId") == "" }
        assertNull(get("rooms/$room/members/$bob"))
    }

    @Test fun whoIsKickedSeesItAndLeaves() {
        val (act, room, _, bob) = bobInAlicesRoom()
        // Once the membership watch has seen me: my join lands below its empty node, seen at its next poll.
        await(20_000) { act.lastMembersSnap?.child(bob)?.exists() == true }
        RoleManager.kickUser(room, bob) {}   // the owner kicks Bob
        // The kicked member's screen finishes with a toast.
        await(15_000) { act.isFinishing }
        assertEquals(L10n.t("تم إخراجك من الغرفة"), ShadowToast.getTextOfLatestToast())
    }

    @Test fun theOwnerLocksASeatAndThenAllSeats() {
        val (room, _) = aliceRoom()
        // Alice enters her own room, where the room id and her display id are the same.
        val act = enter(room, room)
        // Waits for seat 1 to be laid out before the settings are used.
        seat(act, 1)
        act.findViewById<View>(R.id.btnSettings).performClick()
        choose("🎛️ إعدادات مايك")
        // The seat labelled Mic 2 is seat_1.
        choose("Mic 2")
        choose("🔒 قفل المايك")
        await(10_000) { get("rooms/$room/mics/seat_1/locked") == true }
        // A tap on a locked seat only gives a toast.
        seat(act, 1).findViewById<View>(R.id.micContainer).performClick()
        toast(L10n.t("هذا المايك مقفول للجميع"))
        act.findViewById<View>(R.id.btnSettings).performClick()
        choose("🔒 قفل المايكات للجميع")
        // The option that locks every seat sets micLockMode to 2.
        await(10_000) { get("rooms/$room/settings/micLockMode") == 2L }
        seat(act, 2).findViewById<View>(R.id.micContainer).performClick()
        toast(L10n.t("المايكات مقفلة للجميع"))
        // With all seats locked, seat_2 is never written.
        assertNull(get("rooms/$room/mics/seat_2"))
    }

    @Test fun theOwnerSetsTheNumberOfSeats() {
        val (room, _) = aliceRoom()
        val act = enter(room, room)
        // With no maxSeats setting, the room shows 15 seats.
        await(10_000) { act.adapter.itemCount == 15 }
        act.findViewById<View>(R.id.btnSettings).performClick()
        choose("🔢 عدد المايكات")
        choose("20")
        // Choosing 20 stores maxSeats and resizes the grid to 20.
        await(10_000) { get("rooms/$room/settings/maxSeats") == 20L && act.adapter.itemCount == 20 }
    }

    @Test fun theOwnerRenamesTheRoomFromItsName() {
        val (room, _) = aliceRoom()
        val act = enter(room, room)
        act.txtRoomName.performClick()
        choose("✏️ تعديل اسم الغرفة")
        (shadowOf(dialog()).view as EditText).setText("  Night talk ")
        yes()
        await(10_000) { get("rooms/$room/title") == "Night talk" }
        toast(L10n.t("✅ تم تغيير الاسم إلى %1\$s", "Night talk"))
        await(10_000) { act.txtRoomName.text.toString() == "Night talk" }
    }

    @Test fun aMemberMayNotOpenTheRoomSettings() {
        val (act, _, _, _) = bobInAlicesRoom()
        // A plain member gets the role user.
        assertEquals("user", act.myRole)
        act.findViewById<View>(R.id.btnSettings).performClick()
        toast(L10n.t("للمالك والأدمن فقط"))
        // No dialog opened at all.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test fun theMembersListShowsRolesAndSeats() {
        val (room, _, bob) = aliceRoomAndBob()
        bobJoins(room, bob)
        // Bob is made moderator and seated on seat_4 before Alice enters.
        put("rooms/$room/members/$bob/role", "moderator")
        put("rooms/$room/mics/seat_4", mapOf("userId" to bob, "name" to "Bob", "index" to 4))
        val act = enter(room, room)
        act.findViewById<View>(R.id.btnMembers).performClick()
        val list = shadowOf(dialog()).view as ListView
        // Two members: Alice and Bob.
        assertEquals(2, list.adapter.count)
        val rows = (0 until 2).map { list.adapter.getView(it, null, list) }
        val bobRow = rows.first { it.findViewById<TextView>(R.id.tvUserDisplayId).text == bob }
        assertEquals("Bob", bobRow.findViewById<TextView>(R.id.tvUserName).text.toString())
        assertEquals(L10n.t("⭐ مشرف"), bobRow.findViewById<TextView>(R.id.tvUserBadge).text.toString())
        // seat_4 is shown as Seat 5, counting from 1.
        assertEquals(L10n.t("🎤 Seat %1\$s", 5), bobRow.findViewById<TextView>(R.id.tvMicStatus).text.toString())
        // Alice's row is keyed by her display id, which is the room id.
        val aliceRow = rows.first { it.findViewById<TextView>(R.id.tvUserDisplayId).text == room }
        assertEquals(L10n.t("👑 صاحب"), aliceRow.findViewById<TextView>(R.id.tvUserBadge).text.toString())
    }

    @Test fun theOwnerMakesAMemberAdminAndThenModerator() {
        val (room, _, bob) = aliceRoomAndBob()
        bobJoins(room, bob)
        val act = enter(room, room)
        optionsFromMembers(act, bob)
        choose("🛡️ تعيين ادمن")
        await(10_000) { get("rooms/$room/members/$bob/role") == "admin" }
        toast(L10n.t("تم تعيين %1\$s ك%2\$s", "Bob", L10n.t("ادمن")))
        optionsFromMembers(act, bob)
        choose("⚙️ إدارة الصلاحيات")
        // For an admin, the manage menu offers lowering to moderator.
        choose("تخفيضه لـ مشرف")
        await(10_000) { get("rooms/$room/members/$bob/role") == "moderator" }
    }

    @Test fun theOwnerKicksAMember() {
        val (room, _, bob) = aliceRoomAndBob()
        bobJoins(room, bob)
        val act = enter(room, room)
        optionsFromMembers(act, bob)
        choose("🚪 طرد من الغرفة")
        yes()
        await(10_000) { get("rooms/$room/members/$bob") == null }
        toast(L10n.t("تم طرد %1\$s", "Bob"))
        // A kick removes the membership and writes no ban.
        assertNull(get("rooms/$room/banned"))
    }

    @Test fun theOwnerBansAMemberAndUnbansHim() {
        val (room, _, bob) = aliceRoomAndBob()
        bobJoins(room, bob)
        val act = enter(room, room)
        optionsFromMembers(act, bob)
        choose("⛔ حظر من الغرفة")
        yes()
        await(10_000) { get("rooms/$room/banned/$bob") == true && get("rooms/$room/members/$bob") == null }
        toast(L10n.t("تم حظر %1\$s", "Bob"))
        act.findViewById<View>(R.id.btnSettings).performClick()
        choose("⛔ قائمة المحظورين")
        // The ban list shows display ids, and choosing Bob's removes the ban, leaving no banned
        // node.
        choose(bob)
        await(10_000) { get("rooms/$room/banned") == null }
    }

    @Test fun chatGoesBothWaysAndAnEmptyLineIsNotSent() {
        val (room, _, bob) = aliceRoomAndBob()
        val act = enter(room, room)
        val input = act.findViewById<EditText>(R.id.etChatInput)
        // A blank line is sent, then a real one.
        input.setText("   ")
        act.findViewById<View>(R.id.btnSendChat).performClick()
        input.setText("hello Bob")
        act.findViewById<View>(R.id.btnSendChat).performClick()
        await(10_000) { (get("rooms/$room/chat") as Map<*, *>).values.any { (it as Map<*, *>)["text"] == "hello Bob" } }
        // No stored line is blank.
        assertFalse((get("rooms/$room/chat") as Map<*, *>).values.any { (it as Map<*, *>)["text"].toString().isBlank() })
        // The input is cleared after sending.
        assertEquals("", input.text.toString())
        bobJoins(room, bob)
        // Bob's line is written directly after he joins, under a key the test chooses.
        put("rooms/$room/chat/zz$bob", mapOf("sender" to bob, "senderName" to "Bob", "text" to "hi Alice", "timestamp" to System.currentTimeMillis()))
        // Waits until the line appears with Bob's name and resolved set.
        await(15_000) { act.chatMessages.any { it.text == "hi Alice" && it.name == "Bob" && it.resolved } }
        val rv = act.findViewById<RecyclerView>(R.id.rvChatMessages)
        // The chat adapter shows every message in the list.
        assertEquals(act.chatMessages.size, rv.adapter!!.itemCount)
        assertEquals("hi Alice", act.chatMessages.last().text)
    }

    @Test fun theSecondRoomScreenSetsTheSeatsAndChatsInItsSheet() {
        val (room, _) = aliceRoom()
        // RoomActivityV2 reads the room id from the roomId extra directly, without openRoom.
        val ctl = Robolectric.buildActivity(RoomActivityV2::class.java, Intent(host, RoomActivityV2::class.java).putExtra("roomId", room)).setup()
        open.add(ctl)
        val act = ctl.get()
        // Waits for the owner role and for the chat button's listener before tapping.
        await(10_000) { act.myRole == "owner" && act.findViewById<View>(R.id.btnChat).hasOnClickListeners() }
        act.findViewById<View>(R.id.btnSettings).performClick()
        // Here the settings tap leads straight to a list that offers 20.
        choose("20")
        await(10_000) { get("rooms/$room/settings/maxSeats") == 20L }
        act.findViewById<View>(R.id.btnChat).performClick()
        lateinit var sheet: ChatBottomSheet
        // Waits until the ChatBottomSheet fragment exists and has a view.
        await(10_000) { (act.supportFragmentManager.findFragmentByTag("ChatBottomSheet") as? ChatBottomSheet)?.view?.let { sheet = act.supportFragmentManager.findFragmentByTag("ChatBottomSheet") as ChatBottomSheet; true } ?: false }
        val v = sheet.requireView()
        // A send with an empty input stores nothing. The single line asserted below confirms this.
        v.findViewById<View>(R.id.btnSendChat).performClick()
        v.findViewById<EditText>(R.id.etChatInput).setText("from the sheet")
        v.findViewById<View>(R.id.btnSendChat).performClick()
        val rv = v.findViewById<RecyclerView>(R.id.rvChatMessages)
        await(10_000) { rv.adapter?.itemCount == 1 }
        val line = (get("rooms/$room/chat") as Map<*, *>).values.single() as Map<*, *>
        assertEquals(listOf(room, "Alice", "from the sheet"), listOf(line["sender"], line["senderName"], line["text"]))
        // The user's own line uses item_chat_me as its view type.
        assertEquals(R.layout.item_chat_me, rv.adapter!!.getItemViewType(0))
    }

    @Test fun followAndUnfollowTheRoom() {
        val (room, uid) = aliceRoom()
        val act = enter(room, room)
        val follow = act.findViewById<TextView>(R.id.btnFollow)
        await(10_000) { follow.text.toString() == L10n.t("+ متابعة") }
        follow.performClick()
        // Following writes followedRooms/<room> on the user and flips the label. Unfollowing
        // undoes both.
        await(10_000) { get("users/$uid/followedRooms/$room") != null && follow.text.toString() == L10n.t("✓ متابَع") }
        follow.performClick()
        await(10_000) { get("users/$uid/followedRooms/$room") == null && follow.text.toString() == L10n.t("+ متابعة") }
    }

    @Test fun topGiftersOfAllTimeAndTheWeeksGifts() {
        val (room, _) = aliceRoom()
        val day = 24 * 3600 * 1000L
        val now = System.currentTimeMillis()
        fun gift(k: String, who: String, cost: Int, ts: Long) =
            put("rooms/$room/gifts/$k", mapOf("senderName" to who, "senderDisplayId" to "d$who", "totalCost" to cost, "timestamp" to ts))
        // Within seven days: 100 + 120 + 50 = 270. Dan's 1000 is eight days old.
        gift("a", "Bob", 100, now - day); gift("b", "Carl", 120, now - day); gift("c", "Bob", 50, now - 2 * day); gift("d", "Dan", 1000, now - 8 * day)
        val act = enter(room, room)
        // The weekly total of 270 is formatted with %,d grouping.
        await(10_000) { act.findViewById<TextView>(R.id.txtWeeklyGifts).text.toString() == L10n.t("هدايا الأسبوع: %1\$s", "%,d".format(270)) }
        act.findViewById<View>(R.id.btnTopGifters).performClick()
        // All time is ranked by summed cost: Dan 1000, Bob 100 + 50 = 150, Carl 120.
        assertEquals("1. Dan — ${"%,d".format(1000)} 🪙\n2. Bob — ${"%,d".format(150)} 🪙\n3. Carl — ${"%,d".format(120)} 🪙", shadowOf(dialog()).message.toString())
    }

    @Test fun vipDistributionOfTheMembersAndWhoIsOnline() {
        val (room, _, bob) = aliceRoomAndBob()
        bobJoins(room, bob)
        // Finds Bob's uid in the users node by his display id.
        val bobUid = (get("users") as Map<*, *>).entries.first { (it.value as? Map<*, *>)?.get("displayId") == bob }.key.toString()
        put("users/$bobUid/vip", 3)
        put("users/$bobUid/online", true)
        val act = enter(room, room)
        act.findViewById<View>(R.id.btnTop).performClick()
        // Members are counted by VIP level: Bob at level 3 and Alice with none.
        assertEquals("VIP 3: 1\n${L10n.t("بدون VIP")}: 1", shadowOf(dialog()).message.toString())
        dialog().dismiss()
        act.findViewById<View>(R.id.tvOnlineCount).performClick()
        // The online list names Bob together with his display id.
        await(10_000) { shadowOf(dialog()).items?.any { it == "Bob · $bob" } == true }
    }

    @Test fun reactionsPanelAndMusicPanel() {
        val (room, _) = aliceRoom()
        val act = enter(room, room)
        act.findViewById<View>(R.id.btnChat).performClick()
        // The chat button shows the emoji panel.
        assertEquals(View.VISIBLE, act.findViewById<View>(R.id.emojiPanel).visibility)
        val emojis = act.findViewById<RecyclerView>(R.id.rvEmojis)
        var cell: View? = null
        // Waits until the emoji cell at position 1 is laid out.
        await(10_000) { tick(); cell = emojis.findViewHolderForAdapterPosition(1)?.itemView; cell != null }
        cell!!.performClick()
        // The tapped emoji becomes the input text.
        await { tick(); act.findViewById<EditText>(R.id.etChatInput).text.toString() == "😀" }
        act.findViewById<View>(R.id.djButton).performClick()
        assertEquals(View.VISIBLE, act.findViewById<View>(R.id.musicPanel).visibility)
        // A second tap on the DJ button hides the music panel again.
        act.findViewById<View>(R.id.djButton).performClick()
        assertEquals(View.GONE, act.findViewById<View>(R.id.musicPanel).visibility)
    }

    @Test fun theOwnersAgencyFromTheRoomName() {
        val (room, uid) = aliceRoom()
        val act = enter(room, room)
        act.txtRoomName.performClick()
        choose("🏢 وكالة صاحب الغرفة")
        // With no agentId, the owner is not an agent and only a toast comes.
        toast(L10n.t("مالك الغرفة ليس وكيلاً"))
        put("users/$uid/agentId", "ag$room")
        act.txtRoomName.performClick()
        choose("🏢 وكالة صاحب الغرفة")
        var i: Intent? = null
        // Polls the started activities until one is AgencyActivity.
        await(10_000) { i = shadowOf(act).nextStartedActivity; i?.component?.className == AgencyActivity::class.java.name }
        // The extras carry the agency id and the owner's display id.
        assertEquals(listOf("ag$room", room), listOf(i!!.getStringExtra("agencyId"), i!!.getStringExtra("displayId")))
    }

    @Test fun copyAMembersId() {
        val (room, _, bob) = aliceRoomAndBob()
        bobJoins(room, bob)
        val act = enter(room, room)
        optionsFromMembers(act, bob)
        choose("📋 نسخ المعرف")
        toast(L10n.t("تم نسخ المعرف"))
        assertEquals(bob, act.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString())
    }

    @Test fun giftSupportRaisesTheRoomLevelAndNeverLowersIt() {
        val (room, _) = aliceRoom()
        val act = enter(room, room)
        // The database root reference, which the level engine writes under.
        val root = com.valmerix.rvdb.RvDatabase.getInstance().reference
        // Support of 600000 raises the level from 1 to 2 and posts a SYSTEM line to the chat.
        RoomLevelEngine.trackGiftSupport(root, room, 600_000, 1)
        await(10_000) { get("rooms/$room/level") == 2L && act.findViewById<TextView>(R.id.txtRoomLevel).text.toString() == "Lv.2 Newcomer" }
        await(10_000) { act.chatMessages.any { it.sender == "SYSTEM" && it.text == "⭐ Newcomer — Level 2" } }
        // Another 100 brings the total to 600100, while the level stays 2.
        RoomLevelEngine.trackGiftSupport(root, room, 100, 1)
        await(10_000) { get("rooms/$room/stats/support") == 600_100L }
        assertEquals(2L, get("rooms/$room/level"))
        // Only one levelup line is in the chat.
        assertEquals(1, (get("rooms/$room/chat") as Map<*, *>).values.count { (it as Map<*, *>)["type"] == "levelup" })
    }

    @Test fun theRoomsSpecialIdAndItsColour() {
        val (room, _) = aliceRoom()
        // A special id with the colour 0xFFFF0000, owned until a day from now.
        put("roomSpecialIds/sp$room", mapOf("color" to 0xFFFF0000L, "displayId" to "777"))
        put("rooms/$room/active/roomSpecialId/sp$room", System.currentTimeMillis() + 86_400_000L)
        val act = enter(room, room)
        val id = act.findViewById<TextView>(R.id.txtRoomId)
        // The room id shows the special id in that colour.
        await(10_000) { id.text.toString() == "ID: sp$room" && id.currentTextColor == 0xFFFF0000.toInt() }
    }

    @Test fun stageSeatsTakenOnceAndFreedByTheirHolder() {
        val (room, _) = aliceRoom()
        val stage = StageManager(room)
        // Sets up three stage seats.
        stage.setupSeats(3)
        await(10_000) { get("rooms/$room/stage/config/maxSeats") == 3L }
        assertEquals(3, TestServer.reply<Int> { done -> stage.getStageConfig(done) })
        // The first join of seat_1 succeeds, while a second user's join and leave both fail.
        assertTrue(TestServer.reply<Boolean> { done -> stage.joinSeat("seat_1", "b", "Bob", onResult = done) })
        assertFalse(TestServer.reply<Boolean> { done -> stage.joinSeat("seat_1", "c", "Carl", onResult = done) })
        assertFalse(TestServer.reply<Boolean> { done -> stage.leaveSeat("seat_1", "c", done) })
        assertEquals("Bob", get("rooms/$room/stage/seats/seat_1/name"))
        // Only the holder can leave, and the seat's userId then becomes an empty string.
        assertTrue(TestServer.reply<Boolean> { done -> stage.leaveSeat("seat_1", "b", done) })
        assertEquals("", get("rooms/$room/stage/seats/seat_1/userId"))
    }
}
