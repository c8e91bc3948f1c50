/*
 * Robolectric tests that open the rank panel, agency, open-agency and main screens and act through
 * their views and dialogs. Each test then checks what the user sees (toasts, dialogs, visibility)
 * and the values written under database paths, read back with TestServer.get. account() makes
 * fresh users and leaves the last one signed in, so each test creates its acting account last or
 * switches with signInAs. Loads and writes finish later, so checks after an action poll with await
 * instead of asserting at once. signOut runs after every test.
 */
package com.valmerix.app

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.valmerix.app.TestServer.await
import com.valmerix.rvauth.RvAuth
import com.valmerix.rvdb.RvDatabase
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Agencies, staff ranks and moderation against the stand-in. */
@RunWith(ServerTestRunner::class)
class AgencyJobsTest {
    /**
     * JUnit makes a new instance for each test, so every test gets its own suffix for emails,
     * agency numbers and node keys, and names from different tests do not collide.
     */
    private val id = "a" + System.nanoTime()

    @After fun signOut() = TestServer.signOut()

    private class Account(val uid: String, val did: String, val email: String)

    /** A new account (left signed in) with [fields] under users/{uid}. */
    private fun account(tag: String, fields: Map<String, Any> = emptyMap()): Account {
        val email = "$tag$id@test.local"
        val u = TestServer.signUp(email)
        fields.forEach { (k, v) -> TestServer.put("users/${u.uid}/$k", v) }
        // The display id is not chosen here. It is read back from users/{uid}/displayId after
        // sign-up.
        return Account(u.uid, TestServer.get("users/${u.uid}/displayId").toString(), email)
    }

    /**
     * Signs out before signing in, so the given account becomes the acting user.
     */
    private fun signInAs(a: Account) { TestServer.signOut(); TestServer.signIn(a.email, "secret1") }

    private fun awaitToast(text: String, timeoutMs: Long = 10_000) =
        await(timeoutMs) { ShadowToast.getTextOfLatestToast()?.contains(text) == true }

    /**
     * Depth-first walk that lists a view before its children, so fields and labels come back in
     * layout order.
     */
    private fun <T : View> all(v: View, cls: Class<T>): List<T> =
        (if (cls.isInstance(v)) listOf(cls.cast(v)!!) else emptyList()) +
            (if (v is ViewGroup) (0 until v.childCount).flatMap { all(v.getChildAt(it), cls) } else emptyList())

    /**
     * Casts the most recent dialog, so it throws if that dialog is not an AlertDialog.
     */
    private fun alert() = ShadowDialog.getLatestDialog() as AlertDialog

    /** Fills the latest AlertDialog's fields in order and presses its positive button. */
    private fun submit(vararg values: String) {
        // The i-th value goes to the i-th EditText in layout order. Passing more values than there
        // are fields throws.
        val fields = all(alert().window!!.decorView, EditText::class.java)
        values.forEachIndexed { i, v -> fields[i].setText(v) }
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    /** Taps the option labelled [label] in the latest plain dialog (the panel's choice and send dialogs). */
    private fun tapOption(label: String) {
        // Polls until the latest dialog holds the label, because the next dialog may open only
        // after its data loads. The tap then goes to the first TextView whose text is exactly that
        // label.
        await { ShadowDialog.getLatestDialog()?.let { d -> all(d.window!!.decorView, TextView::class.java).any { it.text.toString() == label } } == true }
        all(ShadowDialog.getLatestDialog().window!!.decorView, TextView::class.java).first { it.text.toString() == label }.performClick()
    }

    /**
     * setup() takes the activity through create, start and resume as the currently signed-in user.
     */
    private fun panel(): RankPanelActivity =
        Robolectric.buildActivity(RankPanelActivity::class.java, Intent(RuntimeEnvironment.getApplication(), RankPanelActivity::class.java)).setup().get()

    /** Waits for the tool [viewId] of [a] to show, then taps it. */
    private fun tap(a: android.app.Activity, viewId: Int) {
        val v = a.findViewById<View>(viewId)
        // Rank tools start hidden, so this wait keeps the tap from running before the screen has
        // loaded the user's rank.
        await(10_000) { v.visibility == View.VISIBLE }
        v.performClick()
    }

    /**
     * Joins the texts of all TextViews with newlines, so contains can match a line anywhere in the
     * container.
     */
    private fun texts(root: ViewGroup) = all(root, TextView::class.java).joinToString("\n") { it.text }

    @Test fun openAnAgencyThenItsAgentAddsAndRemovesAHost() {
        val agent = account("agent")
        val host = account("host", mapOf("name" to "Host $id"))
        val staff = account("staff", mapOf("rank" to "superAdmin"))
        // Up to eight digits taken from the clock, used as the new agency's number.
        val num = (System.nanoTime() % 100_000_000).toString()
        // staff was created last, so the panel opens as the super admin.
        val rp = panel()
        tap(rp, R.id.btnOpenAgency)
        // The tap on btnOpenAgency starts OpenAgencyActivity, and its recorded intent is used to
        // build that screen.
        val oa = Robolectric.buildActivity(OpenAgencyActivity::class.java, shadowOf(rp).nextStartedActivity).setup().get()
        val create = oa.findViewById<Button>(R.id.btnCreateNewAgency)
        // Waits for the create button to become enabled before the form is filled.
        await(10_000) { create.isEnabled }
        fun create(did: String, result: String) {
            for ((f, v) in listOf(R.id.etNewDisplayId to did, R.id.etNewPhone to "+963900000000", R.id.etNewCountry to "SY", R.id.etNewAgencyNumber to num))
                oa.findViewById<EditText>(f).setText(v)
            create.performClick()
            await(10_000) { oa.findViewById<TextView>(R.id.txtNewAgencyResult).text.contains(result) }
        }
        create(agent.did, "✅")
        assertEquals(agent.uid, TestServer.get("agents/$num/uid"))
        assertEquals("agent", TestServer.get("users/${agent.uid}/userType"))
        // openedAgencies and openedByRank may land after the result text appears, so they are
        // polled rather than read once.
        await(10_000) { TestServer.get("users/${staff.uid}/openedAgencies/$num") != null && TestServer.get("agencyStats/$num/openedByRank") != null }
        assertEquals("superAdmin", TestServer.get("agencyStats/$num/openedByRank"))
        create(host.did, "مستخدم من قبل")   // the number is taken now

        // From here the agent runs the agency screen for the new number.
        signInAs(agent)
        val intent = Intent(RuntimeEnvironment.getApplication(), AgencyActivity::class.java)
            .putExtra("agencyId", num).putExtra("displayId", agent.did)
        val ag = Robolectric.buildActivity(AgencyActivity::class.java, intent).setup().get()
        // An unknown display id is tried first and must be refused before the real host is added.
        tap(ag, R.id.btnAddHost); submit("X$id")
        awaitToast("❌ المستخدم غير موجود")
        tap(ag, R.id.btnAddHost); submit(host.did)
        awaitToast("✅ تمت إضافة المضيف Host $id")
        val list = ag.findViewById<RecyclerView>(R.id.hostList)
        // Waits for both the loaded host list and the count label, whose text ends with the count.
        await(10_000) { ag.hosts.size == 1 && ag.findViewById<TextView>(R.id.txtHostsCount).text.endsWith("1") }
        // A RecyclerView makes no child views until it is measured and laid out, so these two
        // calls are needed before getChildAt(0).
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 720, 1280)
        assertEquals("ID: ${host.did}", list.getChildAt(0).findViewById<TextView>(R.id.txtHostId).text.toString())
        assertEquals(num, TestServer.get("users/${host.uid}/agentId"))
        ag.findViewById<Button>(R.id.btnRemoveHost).performClick()
        // The removal dialog lists the hosts, and item 0 is the only host.
        shadowOf(alert().listView).performItemClick(0)
        awaitToast("✅ تمت إزالة المضيف")
        await(10_000) { ag.hosts.isEmpty() }
        // Removal sets the host back to userType user and deletes his entry under the agency.
        assertEquals("user", TestServer.get("users/${host.uid}/userType"))
        assertNull(TestServer.get("agents/$num/hosts/${host.uid}"))
        // the agent's payout details
        ag.findViewById<Button>(R.id.btnAgentPayout).performClick()
        val payout = shadowOf(ag).nextStartedActivity
        assertEquals(PayoutActivity::class.java.name, payout.component!!.className)
        assertEquals(agent.uid, payout.getStringExtra("uid"))
    }

    @Test fun aNewPeriodSendsTheCommissionRequestAndResetsTheHostsStats() {
        // The agency's lastPeriodStart of 1000 is long past, so opening the screen starts a new
        // period at once.
        val host = account("host", mapOf("diamonds" to 300, "diamondsFromAgency" to 900, "micHoursOnMic" to 4))
        val agent = account("agent", mapOf("userType" to "agent", "agentId" to "g$id", "diamonds" to 50))
        TestServer.put("agents/g$id", mapOf("uid" to agent.uid, "name" to "Agency $id", "lastPeriodStart" to 1000,
            "pendingCommissionCents" to 1500, "hosts" to mapOf(host.uid to mapOf("displayId" to host.did, "name" to "H", "diamonds" to 900, "active" to true))))
        val intent = Intent(RuntimeEnvironment.getApplication(), AgencyActivity::class.java)
            .putExtra("agencyId", "g$id").putExtra("displayId", agent.did)
        val ag = Robolectric.buildActivity(AgencyActivity::class.java, intent).setup().get()
        awaitToast("🔄 بداية فترة جديدة")
        // the dashboard: the owner's and the hosts' diamonds, after the reset
        await(10_000) { ag.findViewById<TextView>(R.id.txtAgencyTotal).text.endsWith(" 350") }
        assertTrue(ag.findViewById<TextView>(R.id.txtAgencyMicHours).text.endsWith(" 0"))
        // The 1500 pending cents move into a withdrawal request. The period's counters are zeroed:
        // the pending commission, the host's diamonds in the agency and his diamondsFromAgency.
        assertEquals(0L, TestServer.get("agents/g$id/pendingCommissionCents"))
        assertEquals(0L, TestServer.get("agents/g$id/hosts/${host.uid}/diamonds"))
        assertEquals(0L, TestServer.get("users/${host.uid}/diamondsFromAgency"))
        assertTrue((TestServer.get("agents/g$id/lastPeriodStart") as Number).toLong() > 1000)
        // The request's key is not known, so it is found by scanning for its agentId.
        await(10_000) {
            (TestServer.get("withdrawRequests") as? Map<*, *>)?.values?.any { (it as Map<*, *>)["agentId"] == "g$id" } == true
        }
        val req = (TestServer.get("withdrawRequests") as Map<*, *>).values.map { it as Map<*, *> }.first { it["agentId"] == "g$id" }
        assertEquals(1500L, req["hostNetCents"])
        // The agent's uid is stored under uid, the key WithdrawRequest reads.
        assertEquals(agent.uid, req["uid"])
    }

    @Test fun theRankPanelShowsCommissionAgenciesAndTeamAndAddsAndRemovesASubAdmin() {
        val sub = account("sub", mapOf("name" to "Sub $id"))
        val staff = account("staff", mapOf("rank" to "superAdmin", "name" to "Boss"))
        // A commission of 1234 cents over 3 milestones. The balance must show both the formatted
        // cents and the count.
        TestServer.put("commissions/${staff.uid}", mapOf("cents" to 1234, "milestones" to 3))
        TestServer.put("users/${staff.uid}/openedAgencies/n$id", mapOf("agencyId" to "n$id"))
        // There are two hosts but only h1 is active, so the agency line must show a member count
        // of 1.
        TestServer.put("agents/n$id", mapOf("displayId" to "7000001", "hosts" to mapOf("h1" to mapOf("active" to true), "h2" to mapOf("active" to false))))
        TestServer.put("agencyStats/n$id", mapOf("totalIncome" to 2_600_000, "paidMilestones" to 1))
        val rp = panel()
        val balance = rp.findViewById<TextView>(R.id.tvCommissionBalance)
        await(10_000) { balance.text.contains(RankEngine.formatCents(1234)) && balance.text.contains("3") }
        assertTrue(rp.findViewById<TextView>(R.id.tvRankTitle).text.contains(RankEngine.rankLabel("superAdmin")))
        val agencies = rp.findViewById<LinearLayout>(R.id.llMyAgencies)
        await(10_000) { texts(agencies).contains("n$id") }
        assertTrue(texts(agencies).contains("2600000") && texts(agencies).contains("الأعضاء: 1"))
        // withdrawal: on the 1st or 16th through the payout details, else refused
        rp.findViewById<Button>(R.id.btnWithdrawCommission).performClick()
        // canWithdrawToday depends on the date, so the test checks whichever branch today allows.
        if (RankEngine.canWithdrawToday()) {
            assertEquals(PayoutActivity::class.java.name, shadowOf(rp).nextStartedActivity.component!!.className)
        } else awaitToast("السحب متاح فقط يوم 1 أو 16 من الشهر")
        val team = rp.findViewById<LinearLayout>(R.id.llTeam)
        await(10_000) { texts(team).contains("لا يوجد أدمن") }
        // a super admin can't join a team
        tap(rp, R.id.btnAddAdmin); await { ShadowDialog.getLatestDialog() is AlertDialog }
        // staff's own display id belongs to a super admin, who may not join a team.
        submit(staff.did)
        awaitToast("❌ لا يمكن إضافته كأدمن لفريقك")
        // Clears the recorded dialogs, so the next await waits for the new AlertDialog instead of
        // matching the closed one.
        ShadowDialog.reset()
        tap(rp, R.id.btnAddAdmin); await { ShadowDialog.getLatestDialog() is AlertDialog }
        submit(sub.did)
        await(10_000) { texts(team).contains("Sub $id (${sub.did})") }
        // Adding sets the rank to admin and records the team under superAdmins, keyed by the super
        // admin's display id.
        assertEquals("admin", TestServer.get("users/${sub.uid}/rank"))
        assertEquals(staff.uid, TestServer.get("superAdmins/${staff.did}/uid"))
        // Gives the new admin an agency, so the agencies button has something to list.
        TestServer.put("users/${sub.uid}/openedAgencies/q$id", mapOf("agencyId" to "q$id"))
        all(team, Button::class.java).first { it.text == "وكالاته" }.performClick()
        await(10_000) { (ShadowDialog.getLatestDialog() as? AlertDialog)?.let { all(it.window!!.decorView, TextView::class.java).any { t -> t.text.contains("q$id") } } == true }
        all(team, Button::class.java).first { it.text == "إزالة" }.performClick()
        // Removal asks for confirmation, and the positive button confirms.
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        await(10_000) { texts(team).contains("لا يوجد أدمن") }
        // The rank is cleared to an empty string, and the admins node goes with its last member.
        assertEquals("", TestServer.get("users/${sub.uid}/rank"))
        assertNull(TestServer.get("superAdmins/${staff.did}/admins"))
    }

    @Test fun aBanRequestReachesTheOwner() {
        val target = account("target")
        val staff = account("staff", mapOf("rank" to "admin"))
        tap(panel(), R.id.btnBanRequest)
        // The values fill the target's display id, the days and the reason, in that order.
        submit(target.did, "3", "spam $id")
        awaitToast("✅ وصل طلب الحظر للمالك")
        val r = (TestServer.get("rankTools/banRequests") as Map<*, *>).values.map { it as Map<*, *> }.first { it["reason"] == "spam $id" }
        assertEquals(target.uid, r["targetUid"])
        // The days typed as the text 3 are stored as a number.
        assertEquals(3L, r["days"])
        assertEquals(staff.uid, (r["requestedBy"] as Map<*, *>)["uid"])
    }

    @Test fun anHourBanRefusesTheAccountAtSignInUntilTheHourIsOver() {
        val target = account("target")
        val staff = account("staff", mapOf("rank" to "superAdmin"))
        // This super admin's hour ban is enabled with a cap of 2 hours.
        TestServer.put("rankTools/hourBan/${staff.did}", mapOf("enabled" to true, "maxHours" to 2))
        tap(panel(), R.id.btnBan)
        submit(target.did, "5", "flood")
        // 5 hours were asked for, but the toast and bannedUntil show 2, the cap.
        awaitToast("✅ حُظر ${target.did} (2 ساعة)")
        val until = (TestServer.get("bans/accounts/${target.uid}/bannedUntil") as Number).toLong()
        // bannedUntil must be about two hours ahead, with a minute of slack for the time the steps
        // take.
        assertTrue(Math.abs(until - System.currentTimeMillis() - 2 * 3_600_000L) < 60_000)

        signInAs(target)
        // While the ban holds, the main screen shows the ban reason, signs the user out and opens
        // LoginActivity.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        awaitToast("🚫 flood")
        await(10_000) { RvAuth.getInstance().currentUser == null }
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        // the hour is over: the next sign-in gets in and the stale ban is cleared
        TestServer.put("bans/accounts/${target.uid}/bannedUntil", System.currentTimeMillis() - 1000)
        TestServer.signIn(target.email, "secret1")
        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Reaching the rooms tab shows the sign-in was let through, and the expired ban record is
        // then gone.
        await(15_000) { again.supportFragmentManager.findFragmentByTag("tab_${R.id.nav_rooms}") != null }
        assertNull(TestServer.get("bans/accounts/${target.uid}"))
    }

    @Test fun aFreeRankGiftReachesTheRecipientsInbox() {
        val friend = account("friend")
        val staff = account("staff", mapOf("rank" to "moderator"))
        // A free frame offered to moderators. The gift is sent through the category, item and send
        // dialogs in turn.
        TestServer.put("rankGifts/moderator/frames/frame_gold", mapOf("name" to "Gold $id", "emoji" to "🪙"))
        TestServer.put("moderatorFeatures/${staff.did}", mapOf("freeGifts" to true))
        val rp = panel()
        tap(rp, R.id.btnFreeGifts)
        // a moderator gets no commission, team or add-admin tools
        assertEquals(View.GONE, rp.findViewById<View>(R.id.tvCommissionBalance).visibility)
        assertEquals(View.GONE, rp.findViewById<View>(R.id.btnAddAdmin).visibility)
        tapOption("🖼️ الإطارات")
        tapOption("🪙 Gold $id")
        // The send dialog's first EditText takes the recipient's display id.
        all(ShadowDialog.getLatestDialog().window!!.decorView, EditText::class.java)[0].setText(friend.did)
        tapOption("إرسال")
        awaitToast("🎁 وصلت هدية 7 أيام للمستخدم ${friend.did}")
        // single() also proves that exactly one gift arrived in the inbox.
        val g = (TestServer.get("users/${friend.uid}/inbox") as Map<*, *>).values.single() as Map<*, *>
        assertEquals("frames", g["category"]); assertEquals("frame_gold", g["itemId"]); assertEquals(7L, g["days"])
        assertEquals(false, g["activated"])
        // The moderator log may be written after the toast, so it is polled.
        await(10_000) { TestServer.get("moderatorLogs/${staff.did}") != null }
    }

    @Test fun theUserLevelCountsAgeSupportAndBonus() {
        // The level is built from createdAt 95 days ago and 450000 support sent, with no support
        // received and a bonus of 2.
        val me = account("lvl", mapOf("createdAt" to System.currentTimeMillis() - 95L * 24 * 3600 * 1000,
            "supportSent" to 450_000, "supportReceived" to 0, "levelBonus" to 2))
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Waits until the profile tab's fragment exists, then selects that tab so its view is
        // shown.
        await(15_000) { main.supportFragmentManager.findFragmentByTag("tab_${R.id.nav_profile}") != null }
        main.findViewById<com.google.android.material.bottomnavigation.BottomNavigationView>(R.id.bottomNavigationView).selectedItemId = R.id.nav_profile
        val profile = main.supportFragmentManager.findFragmentByTag("tab_${R.id.nav_profile}")!!
        // 3 months + 1 + 2 from support sent = 6 ("Rising"), plus the bonus of 2
        await(10_000) { profile.requireView().findViewById<TextView>(R.id.tvLevel).text == "Level 8" }
        // The computed level is also written back to users/{uid}/level.
        await(10_000) { TestServer.get("users/${me.uid}/level") == 8L }
    }

    @Test fun aUserBelowTheRanksIsRefusedThePanel() {
        // A plain account has no rank, so the panel refuses it with a toast and finishes.
        account("plain")
        val rp = panel()
        awaitToast("❌ لا رتبة لديك")
        assertTrue(rp.isFinishing)
        // None of the rank tools were made visible before the refusal.
        for (b in listOf(R.id.btnOpenAgency, R.id.btnAddAdmin, R.id.btnBan, R.id.btnBanRequest, R.id.btnFreeGifts))
            assertEquals(View.GONE, rp.findViewById<View>(b).visibility)
        // OpenAgencyActivity makes its own permission check and finishes too.
        val oa = Robolectric.buildActivity(OpenAgencyActivity::class.java).setup().get()
        awaitToast("❌ لا تملك صلاحية فتح الوكالات")
        assertTrue(oa.isFinishing)
    }

    @Test fun agencyIncomePaysMilestoneCommissionsToTheAdminAndHisSuper() {
        val sup = account("super", mapOf("rank" to "superAdmin"))
        val admin = account("admin", mapOf("rank" to "admin"))
        val host = account("host", mapOf("userType" to "host", "agentId" to "m$id"))
        // The agency was opened by admin, whose super is sup. It has 2,000,000 income so far and
        // no milestone paid, in the current month.
        TestServer.put("agencyStats/m$id", mapOf("openedByUid" to admin.uid, "openedByRank" to "admin",
            "superOfOpenerUid" to sup.uid, "totalIncome" to 2_000_000, "paidMilestones" to 0, "month" to RankEngine.currentMonthKey()))
        val hostSnap = TestServer.result(RvDatabase.getInstance().getReference("users").child(host.uid).get())!!
        // Adding 3,100,000 takes the total to 5,100,000.
        RankEngine.trackIncomeForAgencyMember(hostSnap, 3_100_000)
        // pendingAward back at 0 marks the award as finished, so the checks below see final
        // values.
        await(10_000) { TestServer.get("commissions/${sup.uid}/cents") != null && TestServer.get("agencyStats/m$id/pendingAward") == 0L }
        assertEquals(5_100_000L, TestServer.get("agencyStats/m$id/totalIncome"))
        // paidMilestones goes from 0 to 2. The commissions work out to 150 cents per milestone for
        // the admin and 300 for his super.
        assertEquals(2L, TestServer.get("agencyStats/m$id/paidMilestones"))
        assertEquals(300L, TestServer.get("commissions/${admin.uid}/cents"))
        assertEquals(600L, TestServer.get("commissions/${sup.uid}/cents"))
        // the next gift below a new milestone pays nothing more
        RankEngine.trackIncomeForAgencyMember(hostSnap, 100_000)
        await(10_000) { TestServer.get("agencyStats/m$id/totalIncome") == 5_200_000L }
        // The sleep gives any late commission write time to land, so the unchanged 300 is not read
        // too early.
        Thread.sleep(300); await { true }
        assertEquals(300L, TestServer.get("commissions/${admin.uid}/cents"))
    }
}
