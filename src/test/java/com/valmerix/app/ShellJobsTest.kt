/*
 * Drives the app from MainActivity's start against the shared test server: each test seeds the
 * server tree through TestServer, signs a user up, launches the app through Screens and waits with
 * await until the screens or the tree show the expected result. Tabs are reached by clicking a
 * navigation id and then looking up the fragment tagged "tab_<id>", whose view the checks read.
 * The per-instance id suffixes seeded paths and names, so tests that share the one server's tree
 * don't see each other's rooms and users. The @After closes the launched screens and signs out, so
 * the next test starts with no session.
 */
package com.valmerix.app

import android.view.View
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.valmerix.app.TestServer.await
import com.valmerix.rvauth.RvAuth
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The shell from the start: MainActivity, its tabs and Settings. */
@RunWith(ServerTestRunner::class)
class ShellJobsTest {
    /**
     * JUnit makes a new instance for each test method, so every test gets its own id from the
     * clock.
     */
    private val id = System.nanoTime().toString()
    private val screens = Screens()

    @After fun end() { screens.close(); TestServer.signOut() }

    /** The app started by its launcher for the signed-in user, up to its tabs. */
    private fun start(): MainActivity {
        // The cast holds only when a session already exists; tests that expect the sign-in screen
        // call screens.next<LoginActivity>() instead.
        val main = screens.launch() as MainActivity
        await { main.shows() }
        return main
    }

    /**
     * Returns the tab's own view; the `!!` fails the test if no fragment was added under
     * "tab_<navId>".
     */
    private fun MainActivity.tab(navId: Int): View {
        click(navId)
        await { shows(navId) }
        return supportFragmentManager.findFragmentByTag("tab_$navId")!!.requireView()
    }

    /**
     * Reads every row of the latest AlertDialog's list, in adapter order, so a test can check the
     * ranking as well as the contents.
     */
    private fun dialogItems(): List<String> = ShadowAlertDialog.getLatestAlertDialog().listView.adapter.let { a -> (0 until a.count).map { a.getItem(it).toString() } }

    @Test fun eachTabOpensWithItsDataFromTheServer() {
        val me = TestServer.signUp().uid
        TestServer.put("users/$me/name", "Tab$id")
        TestServer.put("users/$me/coins", 4321)
        TestServer.put("rooms/r$id", mapOf("title" to "Room$id", "owner" to me, "stats" to mapOf("support" to 9_000_000_000_000L)))
        val main = start()
        // Other tests' rooms fill the list: the search narrows it to this one.
        val rooms = main.tab(R.id.nav_rooms)
        rooms.findViewById<android.widget.EditText>(R.id.etSearch).setText("Room$id")
        // A plain idle() runs only tasks already due; idleFor also moves the main looper's clock
        // 300 ms forward on each try, so work that the search posted with a delay becomes due.
        await(10_000) { shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300)); rooms.texts().contains("Room$id") }
        await(10_000) { main.tab(R.id.nav_home).texts().contains("Room$id") }
        // The expected number is grouped with the JVM's default locale, so the check holds only
        // while the store tab groups digits the same way.
        await(10_000) { main.tab(R.id.nav_store).texts().any { "%,d".format(4321) in it } }
        await(10_000) { main.tab(R.id.nav_profile).texts().contains("Tab$id") }
        assertEquals("الإعدادات", main.tab(R.id.nav_settings).findViewById<android.widget.TextView>(R.id.txt_settings_title).text)
        // Deletes the room so the room lists of later tests on the shared tree don't carry it.
        TestServer.put("rooms/r$id", null)
    }

    @Test fun theLanguageSwitchTurnsTheTextsToEnglishAndBack() {
        TestServer.signUp()
        start()
        // The first toggle turns the app to English and the second turns it back; each pair is the
        // settings title and the rooms tab title expected after that toggle.
        for ((settings, rooms) in listOf("Settings" to "Rooms", "الإعدادات" to "الغرف")) {
            val old = screens.current() as MainActivity
            old.tab(R.id.nav_settings).findViewById<View>(R.id.btn_language_toggle).performClick()
            // The toggle replaces the activity, so the test waits by identity until Screens
            // reports a new instance and then reads that one.
            await { screens.current() !== old }
            val main = screens.current() as MainActivity
            await { main.shows(R.id.nav_settings) }
            val nav = main.findViewById<BottomNavigationView>(R.id.bottomNavigationView)
            assertEquals(R.id.nav_settings, nav.selectedItemId)
            assertEquals(rooms, nav.menu.findItem(R.id.nav_rooms).title)
            assertEquals(settings, main.text(R.id.txt_settings_title))
        }
    }

    @Test fun aBannedDeviceOrAccountIsRefusedAtStartWithTheCodesMessage() {
        val device = "bans/devices/${GlobalBanManager.getDeviceId(RuntimeEnvironment.getApplication())}"
        // One day ahead: now plus 86,400,000 ms.
        val until = System.currentTimeMillis() + 86_400_000
        val me = TestServer.signUp().uid
        // A device ban with no bannedUntil; the expected toast is a fixed device-ban text rather
        // than the empty reason.
        TestServer.put(device, mapOf("reason" to ""))
        screens.launch()
        screens.next<LoginActivity>()
        assertEquals("🚫 تم حظر الجهاز — حظر دائم", ShadowToast.getTextOfLatestToast())
        // Being sent to the sign-in screen also leaves RvAuth without a user.
        assertNull(RvAuth.getInstance().currentUser)
        screens.close()
        TestServer.put(device, null)
        val other = TestServer.signUp().uid
        TestServer.put("bans/accounts/$other", mapOf("reason" to "spam", "bannedUntil" to until))
        screens.launch()
        screens.next<LoginActivity>()
        // With a bannedUntil the toast shows the reason and the end time, formatted as dd/MM/yyyy
        // HH:mm in Locale.US and the JVM's default time zone.
        assertEquals("🚫 spam — حتى " + SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US).format(Date(until)), ShadowToast.getTextOfLatestToast())
        // An expired ban is removed and lets the user in.
        screens.close()
        // A bannedUntil of 1000 ms after the epoch has long passed; signing the first user back in
        // must reach the tabs and delete the ban.
        TestServer.put(device, mapOf("bannedUntil" to 1000))
        TestServer.signIn(TestServer.get("users/$me/email").toString(), "secret1")
        start()
        assertNull(TestServer.get(device))
    }

    @Test fun theStartClearsAStaleRoomMakesTheDisplayIdOnceAndStartsTheMessageNotifier() {
        val me = TestServer.signUp().uid
        TestServer.put("users/$me/displayId", null)
        TestServer.put("users/$me/roomId", "gone$id")
        TestServer.put("users/o$id/name", "Nour")
        TestServer.put("chats/c$id/meta", mapOf("a" to "o$id", "b" to me, "timestamp" to 1000, "lastText" to "hi"))
        start()
        // After start the stale roomId is reset to "" and a displayId is written, as the
        // assertions below require.
        await { TestServer.get("users/$me/roomId") == "" && TestServer.get("users/$me/displayId") != null }
        val made = TestServer.get("users/$me/displayId").toString()
        // One capital letter and six digits, e.g. "K123456".
        assertTrue(made.matches(Regex("[A-Z]\\d{6}")))
        // A change written before the socket subscribes wouldn't be pushed, so the timestamp is
        // bumped only after the subscription exists.
        await(10_000) { TestServer.subscribed("chats") }
        TestServer.put("chats/c$id/meta/timestamp", 2000)
        // Bumping the chat's timestamp from 1000 to 2000 must raise a dialog built from the other
        // user's name and the chat's lastText.
        await(10_000) { ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message.toString() } == "Nour: hi" }
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals("o$id", screens.started().getStringExtra("otherUid"))
        screens.close()
        // A second start must keep the displayId made the first time.
        start()
        assertEquals(made, TestServer.get("users/$me/displayId"))
    }

    @Test fun settingsShowsTopSupportersChargeAgentsAndTheAgencyReward() {
        val me = TestServer.signUp().uid
        TestServer.put("users/s1$id", mapOf("name" to "Big$id", "displayId" to "D$id", "supportSent" to 8_000_000_000_000L))
        TestServer.put("users/s2$id", mapOf("name" to "Bigger$id", "supportSent" to 9_000_000_000_000L, "isAgent" to true))
        val settings = start().tab(R.id.nav_settings)
        settings.findViewById<View>(R.id.btn_top_supporters).performClick()
        await { ShadowAlertDialog.getLatestAlertDialog() != null }
        // Only the first two rows are checked, so these two users must outrank every user on the
        // shared tree; rows run by supportSent descending, and the ID part appears only for the
        // user that has a displayId.
        assertEquals(listOf("1. Bigger$id — 💰 " + "%,d".format(9_000_000_000_000L), "2. Big$id (ID: D$id) — 💰 " + "%,d".format(8_000_000_000_000L)), dialogItems().take(2))
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        assertEquals("s1$id", screens.started().getStringExtra("otherUid"))
        // Keeping the current dialog lets await detect the next one by identity.
        val top = ShadowAlertDialog.getLatestAlertDialog()
        settings.findViewById<View>(R.id.btn_charge_agents).performClick()
        await { ShadowAlertDialog.getLatestAlertDialog() !== top }
        assertTrue(dialogItems().contains("🛡️ Bigger$id"))
        // Taps the agency reward button, waits for a dialog other than [last] and returns that
        // dialog's message.
        val reward = { last: Any -> settings.findViewById<View>(R.id.btn_agency_reward).performClick(); await { ShadowAlertDialog.getLatestAlertDialog() !== last }
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString() }
        assertEquals("مكافأة الوكالة لأصحاب الوكالات فقط", reward(ShadowAlertDialog.getLatestAlertDialog()))
        TestServer.put("users/$me/userType", "agent")
        TestServer.put("users/$me/agentId", "ag$id")
        TestServer.put("agents/ag$id/pendingCommissionCents", 12345)
        // Once the user is an agent with pending commission cents, the message carries that amount
        // formatted by WithdrawEngine.
        assertTrue(reward(ShadowAlertDialog.getLatestAlertDialog()).contains(WithdrawEngine.formatDollars(12345)))
    }

    @Test fun presenceAndCrashesAreWrittenForTheSignedInUser() {
        val me = TestServer.signUp().uid
        start()
        await { TestServer.get("users/$me/online") == true }
        // join() waits until the thread has died, by which point the uncaught exception has
        // reached the thread's handler.
        Thread { throw IllegalStateException("crash$id") }.apply { start(); join() }
        await { TestServer.get("appCrash/last/error").toString() == "java.lang.IllegalStateException: crash$id" }
        screens.close()
        // Closing the screens must flip the user's presence back to false.
        await { TestServer.get("users/$me/online") == false }
    }
}
