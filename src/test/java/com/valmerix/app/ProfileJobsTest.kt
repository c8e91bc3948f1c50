/*
 * Walks through the profile tab and the screens it opens, with TestServer holding the data. Each
 * test seeds the tree, acts through views and dialogs, and then checks what the screen shows and
 * what was written back. Every activity started through start has its controller recorded, and
 * tearDown ends them newest first before signing out; tests that switch accounts mid-way end them
 * early and clear the list. Dialogs are reached as the latest one shown, filled by typing into
 * their EditTexts in layout order, and confirmed with a button. Screens opened from the profile
 * are built from the Intent MainActivity recorded as started.
 */
package com.valmerix.app

import android.app.Activity
import android.app.Dialog
import android.content.ClipboardManager
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.valmerix.app.rv.RvHttp
import org.robolectric.RuntimeEnvironment
import com.valmerix.app.TestServer.await
import com.valmerix.rvauth.RvUser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/** Profile, friends, invites and payouts as the program reaches them. */
@RunWith(ServerTestRunner::class)
class ProfileJobsTest {
    /**
     * Holds the controller from every call to start, so tearDown can end the activities in the
     * reverse of their start order.
     */
    private val controllers = ArrayList<ActivityController<*>>()
    /**
     * A getter, so the application is read each time it is used.
     */
    private val ctx get() = RuntimeEnvironment.getApplication()
    private lateinit var main: MainActivity

    @After fun tearDown() {
        // runCatching lets teardown continue when an activity fails to pause, stop or be
        // destroyed, for example one a test already ended.
        controllers.reversed().forEach { runCatching { it.pause().stop().destroy() } }
        TestServer.signOut()
    }

    /**
     * intent may be null for MainActivity, which is then started as the launcher starts it.
     */
    private fun <T : Activity> start(cls: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(cls, intent).setup().also { controllers += it }.get()

    /** MainActivity as the launcher starts it, then a tap on the Profile tab. */
    private fun openProfile(): ProfileFragment {
        main = start(MainActivity::class.java)
        // The rooms tab is shown first. Waiting for it makes sure the main screen has finished
        // starting before the tab is tapped.
        await(15_000) { main.supportFragmentManager.fragments.any { it is RoomsFragment && it.isVisible } }
        main.findViewById<View>(R.id.nav_profile).performClick()
        // first throws if the tap added no ProfileFragment.
        val f = main.supportFragmentManager.fragments.first { it is ProfileFragment } as ProfileFragment
        await { f.isVisible }
        return f
    }

    private fun did(u: RvUser) = TestServer.get("users/${u.uid}/displayId").toString()
    private fun text(root: View, id: Int) = root.findViewById<TextView>(id).text.toString()
    private fun tap(root: View, id: Int) = root.findViewById<View>(id).performClick()
    /**
     * The text of the latest toast, or null when none was shown.
     */
    private fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()
    /**
     * The latest dialog shown. It may already be dismissed.
     */
    private fun dialog(): Dialog = ShadowDialog.getLatestDialog()

    /** The dialog that opens after [prev] (shown once a read has come back). */
    private fun next(prev: Dialog?): Dialog {
        // Waits for a showing dialog that is a different object from prev, because the latest
        // dialog stays set after it closes.
        await { ShadowDialog.getLatestDialog().let { it != null && it !== prev && it.isShowing } }
        return dialog()
    }

    /** Every view of [cls] under [v], in layout order. */
    private fun <T : View> views(v: View, cls: Class<T>): List<T> =
        (if (cls.isInstance(v)) listOf(cls.cast(v)) else emptyList()) +
            ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it), cls) } } ?: emptyList())

    /**
     * Pairs the dialog's EditTexts with values in order. zip stops at the shorter list, so extra
     * fields stay as they are and extra values are dropped.
     */
    private fun type(d: Dialog, vararg values: String) =
        views(d.window!!.decorView, EditText::class.java).zip(values).forEach { (e, s) -> e.setText(s) }

    private fun press(d: Dialog, which: Int = DialogInterface.BUTTON_POSITIVE) {
        (if (d is androidx.appcompat.app.AlertDialog) d.getButton(which) else (d as android.app.AlertDialog).getButton(which)).performClick()
        await { true }
    }

    /**
     * Returns the first Button under root whose text is exactly label, and throws if there is
     * none.
     */
    private fun button(root: View, label: String) = views(root, Button::class.java).first { it.text.toString() == label }

    @Test fun viewMyProfileAndCopyMyId() {
        // signUp with no argument still leaves this account signed in.
        val me = TestServer.signUp()
        TestServer.put("users/${me.uid}/name", "Rami")
        TestServer.put("users/${me.uid}/coins", 1234)
        val v = openProfile().requireView()
        // Waits on the name because the screen fills in after a read. Coins show as the bare
        // number, so 1234 reads as 1234.
        await(10_000) { text(v, R.id.profileName) == "Rami" }
        assertEquals("1234", text(v, R.id.tvCoins))
        // The id line puts ID: before the display id.
        assertEquals("ID: ${did(me)}", text(v, R.id.profileId))
        // The stats the screen fills in on first view are written back.
        await { TestServer.get("users/${me.uid}/createdAt") != null }
        tap(v, R.id.btn_copy_id)
        // The clipboard holds the bare display id, without the ID: prefix.
        assertEquals(did(me), ctx.getSystemService(ClipboardManager::class.java).text.toString())
    }

    @Test fun editNameAndBioAnEmptyNameIsNotSaved() {
        val me = TestServer.signUp()
        TestServer.put("users/${me.uid}/name", "Old")
        val v = openProfile().requireView()
        await(10_000) { text(v, R.id.profileName) == "Old" }
        // A blank name is confirmed first and changes nothing. The padded name after it is stored
        // trimmed, as Nour.
        tap(v, R.id.btn_edit_name); type(dialog(), "   "); press(dialog())
        tap(v, R.id.btn_edit_name); type(dialog(), " Nour "); press(dialog())
        await { text(v, R.id.profileName) == "Nour" }
        assertEquals("Nour", TestServer.get("users/${me.uid}/name"))
        tap(v, R.id.btn_edit_bio); type(dialog(), "Hello there"); press(dialog())
        // The bio label is already updated when confirm returns, with an emoji before the text,
        // while the write is awaited after.
        assertEquals("📝 Hello there", text(v, R.id.profileBio))
        await { TestServer.get("users/${me.uid}/bio") == "Hello there" }
    }

    @Test fun setMyGender() {
        val me = TestServer.signUp()
        val v = openProfile().requireView()
        tap(v, R.id.btn_gender)
        val d = dialog() as androidx.appcompat.app.AlertDialog
        // Item 1 of the gender list stores female.
        d.listView.performItemClick(null, 1, 1)
        await { TestServer.get("users/${me.uid}/gender") == "female" }
        // The button text goes through L10n.t, so the expected text is built with the same call.
        await(10_000) { text(v, R.id.btn_gender) == L10n.t("🚺 الجنس: بنت — اضغط للتغيير") }
    }

    /** Answers the photo picker that btn_change_photo opened with a content Uri of an image in [format]. */
    private fun pick(v: View, format: String) {
        // Writes a real 40 by 30 image in the given format, so the app has something to decode.
        val file = File(ctx.cacheDir, "pick.$format")
        ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), format, file)
        // A new Uri on each call, so a later pick does not read the file behind an earlier one.
        val uri = Uri.parse("content://media.test/pick${System.nanoTime()}")
        // Reads of this Uri through the content resolver return the file's bytes.
        shadowOf(ctx.contentResolver).registerInputStreamSupplier(uri) { file.inputStream() }
        tap(v, R.id.btn_change_photo)
        // The tap must have started an activity for result with ACTION_GET_CONTENT. The result
        // goes back to MainActivity, which holds the fragment.
        val req = shadowOf(main).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, req.intent.action)
        shadowOf(main).receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    @Test fun changeMyPhotoAndAVipGifAvatar() {
        val me = TestServer.signUp()
        val v = openProfile().requireView()
        pick(v, "jpg")
        // A JPEG ends with image pointing at /media/avatars/avatar_<uid>.jpg under RvHttp.baseUrl
        // and a non-empty local copy in filesDir.
        await(10_000) { TestServer.get("users/${me.uid}/image") == "${RvHttp.baseUrl}/media/avatars/avatar_${me.uid}.jpg" }
        assertTrue(File(ctx.filesDir, "profile_photo.jpg").length() > 0)
        // A GIF is a VIP's avatar only.
        pick(v, "gif")
        // Without vip the GIF is turned down with a toast.
        await { toast() == L10n.t("❌ الصورة المتحركة (GIF) ميزة VIP (1–10) فقط") }
        // With vip set to 2 the same GIF goes through.
        TestServer.put("users/${me.uid}/vip", 2)
        pick(v, "gif")
        // The GIF is stored under gifAvatar, apart from image.
        await(10_000) { TestServer.get("users/${me.uid}/gifAvatar") == "${RvHttp.baseUrl}/media/avatars/avatar_${me.uid}.gif" }
    }

    /** [a] views [b]'s profile as the search list opens it. */
    private fun otherProfile(b: RvUser): View = start(OtherProfileActivity::class.java,
        Intent(ctx, OtherProfileActivity::class.java).putExtra("otherUid", b.uid).putExtra("otherDisplayId", did(b))).window.decorView

    @Test fun friendRequestSentAcceptedOnHisSideAndUnfriended() {
        val b = TestServer.signUp(); TestServer.put("users/${b.uid}/name", "Basel")
        // Signing out first means the next signUp makes A the active account.
        TestServer.signOut()
        val a = TestServer.signUp(); TestServer.put("users/${a.uid}/name", "Adam")
        var v = otherProfile(b)
        await(10_000) { text(v, R.id.otherProfileName) == "Basel" }
        // Another user's coins are hidden.
        assertEquals(View.GONE, v.findViewById<View>(R.id.otherProfileCoins).visibility)
        tap(v, R.id.btnCopyOtherId)
        assertEquals(did(b), ctx.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        // The button passes through add, then pending on A's side, then accept on B's side, then
        // friend.
        await { text(v, R.id.btnOtherFriend) == L10n.t("🤝 إضافة كصديق") }
        tap(v, R.id.btnOtherFriend)
        await(10_000) { text(v, R.id.btnOtherFriend) == L10n.t("⏳ بانتظار قبوله") }
        // The request stores A's name under friendRequests/<B's uid>/<A's uid>.
        assertEquals("Adam", TestServer.get("friendRequests/${b.uid}/${a.uid}/name"))
        TestServer.signOut()
        TestServer.signIn(b.email!!, "secret1")
        // B views A's profile, where the incoming request offers to accept.
        v = otherProfile(a)
        await(10_000) { text(v, R.id.btnOtherFriend) == L10n.t("✅ قبول الطلب") }
        tap(v, R.id.btnOtherFriend)
        await(10_000) { text(v, R.id.btnOtherFriend) == L10n.t("👫 صديق — اضغط للإلغاء") }
        // Accepting writes the friendship on A's side too and removes A's outgoing record.
        assertEquals(true, TestServer.get("users/${a.uid}/friends/${b.uid}"))
        assertNull(TestServer.get("friendRequestsOut/${a.uid}/${b.uid}"))
        // Unfriending asks for confirmation first.
        tap(v, R.id.btnOtherFriend); press(dialog())
        await(10_000) { text(v, R.id.btnOtherFriend) == L10n.t("🤝 إضافة كصديق") }
        assertNull(TestServer.get("users/${a.uid}/friends/${b.uid}"))
    }

    private fun friendsScreen(f: ProfileFragment): View {
        // The friends screen is started by the profile button and built from the Intent
        // MainActivity started.
        tap(f.requireView(), R.id.btn_my_friends)
        return start(FriendsActivity::class.java, shadowOf(main).nextStartedActivity).window.decorView
    }

    /**
     * Texts in a list container, leaving out Buttons so that accept and decline labels do not
     * count as names.
     */
    private fun names(v: View, list: Int) = views(v.findViewById(list), TextView::class.java).filter { it !is Button }.map { it.text.toString() }

    @Test fun friendsListsShowRequestsAcceptedThereAndFriends() {
        val b = TestServer.signUp(); TestServer.put("users/${b.uid}/name", "Basel")
        TestServer.signOut()
        val a = TestServer.signUp(); TestServer.put("users/${a.uid}/name", "Adam")
        // A's request is sent through FriendManager directly, without going through a screen.
        FriendManager.sendFriendRequest(a.uid, did(a), "Adam", b.uid)
        var v = friendsScreen(openProfile())
        await(10_000) { names(v, R.id.llOutgoing) == listOf("Basel") }
        // Ends A's screens before the account switch, so that only screens opened as B run
        // afterwards.
        controllers.reversed().forEach { it.pause().stop().destroy() }; controllers.clear()
        TestServer.signOut()
        TestServer.signIn(b.email!!, "secret1")
        v = friendsScreen(openProfile())
        await(10_000) { names(v, R.id.llIncoming) == listOf("Adam") }
        // Presses accept on Adam's incoming row.
        button(v.findViewById(R.id.llIncoming), L10n.t("قبول")).performClick()
        await(10_000) { names(v, R.id.llFriends) == listOf("Adam") }
        assertEquals(true, TestServer.get("users/${a.uid}/friends/${b.uid}"))
        // The emptied incoming list shows a single placeholder text.
        await { names(v, R.id.llIncoming) == listOf(L10n.t("لا يوجد")) }
    }

    @Test fun readMyInviteCodeAndApplyItAsANewUser() {
        val a = TestServer.signUp()
        val f = openProfile()
        tap(f.requireView(), R.id.btn_profile_invite)
        // The same Intent opens the invite screen again for each account.
        val invite = shadowOf(main).nextStartedActivity
        var v = start(InviteActivity::class.java, invite).window.decorView
        // A's invite code is A's display id.
        await { text(v, R.id.tvCode) == L10n.t("كود الدعوة: %1\$s", did(a)) }
        controllers.reversed().forEach { it.pause().stop().destroy() }; controllers.clear()
        TestServer.signOut()
        val c = TestServer.signUp()
        v = start(InviteActivity::class.java, invite).window.decorView
        v.findViewById<EditText>(R.id.etApplyCode).setText(did(c))
        tap(v, R.id.btnApply)
        // C applying C's own code gets a status that starts with a warning sign.
        await { text(v, R.id.tvApplyStatus).startsWith("⚠️") }
        v.findViewById<EditText>(R.id.etApplyCode).setText(did(a))
        tap(v, R.id.btnApply)
        await { text(v, R.id.tvApplyStatus) == L10n.t("✅ تم تسجيل كود الدعوة") }
        // Success stores the inviter's uid in the new user's invitedBy.
        assertEquals(a.uid, TestServer.get("users/${c.uid}/invitedBy"))
        controllers.reversed().forEach { it.pause().stop().destroy() }; controllers.clear()
        TestServer.signOut()
        TestServer.signIn(a.email!!, "secret1")
        v = start(InviteActivity::class.java, invite).window.decorView
        // After C applied the code, A's invited count is 1.
        await(10_000) { text(v, R.id.tvInvited) == L10n.t("👥 المدعوون: %1\$s", 1) }
    }

    @Test fun convertDiamondsToCoinsNotMoreThanIHave() {
        val me = TestServer.signUp()
        TestServer.put("users/${me.uid}/diamonds", 120_000)
        val v = openProfile().requireView()
        await(10_000) { text(v, R.id.tvDiamonds) == "120000" }
        // 150000 is more than the 120000 held, so only a toast comes back.
        tap(v, R.id.btn_uncash_diamonds); type(dialog(), "150000"); press(dialog())
        await { toast() == L10n.t("❌ رصيد الألماس غير كافٍ") }
        tap(v, R.id.btn_uncash_diamonds); type(dialog(), "100000"); press(dialog())
        // 100000 diamonds become 80000 coins, starting from no seeded coins. Stored numbers come
        // back as Long.
        await { TestServer.get("users/${me.uid}/coins") == 80_000L && toast()?.startsWith("💎") == true }
        // 120000 − 100000 leaves 20000 diamonds.
        assertEquals(20_000L, TestServer.get("users/${me.uid}/diamonds"))
    }

    @Test fun anAgentSendsCoinsToAUserById() {
        // b is made first, so a, signed up last, is the agent holding the session.
        val b = TestServer.signUp()
        TestServer.signOut()
        val a = TestServer.signUp()
        TestServer.put("users/${a.uid}/isAgent", true)
        TestServer.put("users/${a.uid}/agentWallet", 1000)
        val v = openProfile().requireView()
        // Waits for the agent button to become visible after the account is read.
        await(10_000) { v.findViewById<View>(R.id.btn_agent_send).visibility == View.VISIBLE }
        tap(v, R.id.btn_agent_send)
        var d = next(null)
        // The dialog shows the wallet balance of 1000.
        assertEquals("رصيدك: 1000 🪙", text(d.window!!.decorView, R.id.agentBalance))
        // The fields take the target's display id, then the amount. 5000 is more than the wallet's
        // 1000.
        type(d, did(b), "5000"); press(d)
        await { toast() == "❌ insufficient agent balance" }
        tap(v, R.id.btn_agent_send)
        // next(d) waits for a new dialog, not the one that just closed.
        d = next(d)
        type(d, did(b), "300"); press(d)
        await { TestServer.get("users/${b.uid}/coins") == 300L }
        // 300 moves from the wallet to b's coins, so 1000 − 300 = 700 is left.
        assertEquals(700L, TestServer.get("users/${a.uid}/agentWallet"))
        await { toast()?.startsWith("✅") == true }
    }

    @Test fun requestAWithdrawalThroughThePayoutScreen() {
        val me = TestServer.signUp()
        // A new agency id, so commission from other runs does not count here.
        val agency = "ag" + System.nanoTime()
        TestServer.put("users/${me.uid}/userType", "host")
        TestServer.put("users/${me.uid}/agentId", agency)
        TestServer.put("users/${me.uid}/diamonds", 600_000)
        // An earlier request, paid out: the key of a push made long ago.
        TestServer.put("withdrawRequests/00000000${me.uid}", mapOf("uid" to me.uid, "status" to "approved", "paymentMethod" to "usdt"))
        val v = openProfile().requireView()
        await(10_000) { v.findViewById<View>(R.id.btn_withdraw).visibility == View.VISIBLE }
        tap(v, R.id.btn_withdraw)
        val d = next(null)
        // Asks for 600000 out of 600000 held. The asserts below check that the pending request
        // records 500000 and that 100000 diamonds stay.
        type(d, "600000"); press(d)
        // Confirming starts PayoutActivity for result.
        val req = shadowOf(main).nextStartedActivityForResult
        val payout = Robolectric.buildActivity(PayoutActivity::class.java, req.intent).setup().also { controllers += it }.get()
        payout.findViewById<View>(R.id.rbPayoutShamCash).performClick()
        payout.findViewById<EditText>(R.id.etPayoutShamCash).setText("0999 111")
        tap(payout.window.decorView, R.id.btnPayoutSave)
        await { payout.isFinishing }
        // Hands the payout screen's result back to MainActivity, which then writes the request.
        shadowOf(main).receiveResult(req.intent, shadowOf(payout).resultCode, shadowOf(payout).resultIntent)
        await { TestServer.get("users/${me.uid}/pendingWithdraw") == true }
        // single throws unless exactly one of this user's requests is pending.
        val r = (TestServer.get("withdrawRequests") as Map<*, *>).values.map { it as Map<*, *> }.single { it["uid"] == me.uid && it["status"] == "pending" }
        assertEquals(500_000L, r["diamondAmount"])
        await { TestServer.get("users/${me.uid}/diamonds") == 100_000L }
        assertEquals("0999 111", r["payoutShamCash"])
        // The agency gains a positive pending commission in cents.
        assertTrue(TestServer.get("agents/$agency/pendingCommissionCents") as Long > 0)
        // A second request waits for the newest one, the one pending.
        tap(v, R.id.btn_withdraw)
        // The second tap only gives a toast that starts with an hourglass.
        await { toast()?.startsWith("⏳") == true }
    }

    @Test fun activateAndDeactivateMyItemsAndAGiftFromTheInbox() {
        val me = TestServer.signUp()
        // One day in milliseconds.
        val day = 86_400_000L
        // frame_blue is owned until three days from now and is not active.
        TestServer.put("users/${me.uid}/store/frames/frame_blue", System.currentTimeMillis() + 3 * day)
        // A seven-day frame gift that waits in the inbox, not yet activated.
        TestServer.put("users/${me.uid}/inbox/g1", mapOf("category" to "frames", "itemId" to "frame_red", "name" to "Red",
            "emoji" to "🔥", "days" to 7, "from" to "Owner", "sentAt" to 1, "activated" to false))
        val v = openProfile().requireView()
        val items = v.findViewById<LinearLayout>(R.id.llStoreItems)
        // The activate label appears once the owned items have loaded.
        await(10_000) { views(items, TextView::class.java).any { it.text == L10n.t("فعّل") } }
        views(items, TextView::class.java).first { it.text == L10n.t("فعّل") }.performClick()
        await { TestServer.get("users/${me.uid}/active/frames/frame_blue") != null }
        // After activation, the same row offers to deactivate.
        await(10_000) { views(items, TextView::class.java).any { it.text == L10n.t("⏹ إيقاف التفعيل") } }
        views(items, TextView::class.java).first { it.text == L10n.t("⏹ إيقاف التفعيل") }.performClick()
        await { TestServer.get("users/${me.uid}/active/frames/frame_blue") == null }
        tap(v, R.id.btn_gift_inbox)
        // Activating from the inbox removes the gift, grants frame_red and makes it active.
        button(next(null).window!!.decorView, L10n.t("فعّل الآن ✓")).performClick()
        await { TestServer.get("users/${me.uid}/inbox/g1") == null }
        // An expiry more than six days ahead shows that the seven days were counted from now.
        assertTrue(TestServer.get("users/${me.uid}/store/frames/frame_red") as Long > System.currentTimeMillis() + 6 * day)
        assertTrue(TestServer.get("users/${me.uid}/active/frames/frame_red") != null)
    }

    @Test fun profileButtonsOpenTheirScreensAndLogoutLeavesForLogin() {
        val me = TestServer.signUp()
        // The agent type, admin rank and agency id are seeded before the profile opens.
        TestServer.put("users/${me.uid}/userType", "agent")
        TestServer.put("users/${me.uid}/rank", "admin")
        TestServer.put("users/${me.uid}/agentId", "ag1")
        val v = openProfile().requireView()
        await(10_000) { v.findViewById<View>(R.id.btnRankPanel).visibility == View.VISIBLE }
        // Takes each tap's started activity in turn, so the list lines up with the buttons.
        val opened = listOf(R.id.btnRankPanel, R.id.btn_my_chats, R.id.btn_ads_market).map {
            tap(v, it); await { true }; shadowOf(main).nextStartedActivity.component!!.className
        }
        assertEquals(listOf(RankPanelActivity::class, ConversationsActivity::class, AdsMarketActivity::class).map { it.java.name }, opened)
        tap(v, R.id.btn_manage_agency)
        (next(null) as androidx.appcompat.app.AlertDialog).listView.performItemClick(null, 0, 0)
        assertEquals(AgencyActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        tap(v, R.id.btn_settings)
        // Settings is shown as a fragment in MainActivity.
        await { main.supportFragmentManager.fragments.any { it is SettingsFragment && it.isVisible } }
        tap(v, R.id.btn_logout)
        // Logout finishes MainActivity and starts LoginActivity.
        await { main.isFinishing }
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }
}
