/*
 * Drives private chat between two accounts through the real activities under Robolectric, with
 * TestServer holding the data tree. Each test signs up fresh accounts whose emails carry this
 * instance's nanoTime suffix, and signIn moves the single session from one account to the other.
 * Screens are chained by building each activity from the Intent the previous screen started.
 * Results are checked by polling with await until the pair's node chats/<ChatPair.id>/messages,
 * its meta, or the laid-out rows reach the expected state.
 */
package com.valmerix.app

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.valmerix.app.TestServer.await
import com.valmerix.rvauth.RvUser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Private chat between two accounts against the server's stand-in. */
@RunWith(ServerTestRunner::class)
class PrivateChatJobsTest {
    /**
     * A started plain Activity whose only use is as the Context for the Intents that open the
     * screens under test.
     */
    private val host = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * Suffix for the emails made in this instance. JUnit builds a new instance for each test, so
     * each test signs up addresses of its own.
     */
    private val n = System.nanoTime()

    /**
     * Signing out after every test means the next test does not start inside this test's session.
     */
    @After fun signOut() = TestServer.signOut()

    private fun account(name: String): RvUser = TestServer.signUp("$name$n@test.local").also { TestServer.put("users/${it.uid}/name", name) }
    /**
     * Signs out first, so that only u's session is active afterwards.
     */
    private fun signIn(u: RvUser) { TestServer.signOut(); TestServer.signIn(u.email!!, "secret1") }
    /**
     * Reads the display id that the server gave the account. toString turns a missing node into
     * the text null instead of failing.
     */
    private fun did(u: RvUser) = TestServer.get("users/${u.uid}/displayId").toString()

    /**
     * setup runs the lifecycle through resume and visible, so the screen's onCreate listeners are
     * in place before the test touches it.
     */
    private fun <T : Activity> start(cls: Class<T>, intent: Intent): T = Robolectric.buildActivity(cls, intent).setup().get()

    /** The texts of the rows of [rv], laid out as they come. */
    private fun rows(rv: RecyclerView, id: Int): List<String> {
        // Gives the main looper 20 ms so that pending adapter updates and layout finish before the
        // children are read. Only laid-out children are counted, so rows off screen are not
        // returned.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        return (0 until rv.childCount).map { rv.getChildAt(it).findViewById<TextView>(id).text.toString() }
    }

    /**
     * Types into the message box and taps send, as a user would, so the activity's own check for
     * blank text applies.
     */
    private fun say(chat: PrivateChatActivity, text: String) {
        chat.findViewById<EditText>(R.id.etPrivateMsg).setText(text)
        chat.findViewById<View>(R.id.btnPrivateSend).performClick()
    }

    /**
     * Counts the messages stored for the pair. A missing or non-map node counts as 0, so an await
     * can start from no messages at all.
     */
    private fun messages(a: RvUser, b: RvUser) = (TestServer.get("chats/${ChatPair.id(a.uid, b.uid)}/messages") as? Map<*, *>)?.size ?: 0

    /**
     * A writes from B's profile, then B finds the chat in the conversations list and replies, and
     * A's open screen shows the reply.
     */
    @Test fun aWritesFromBsProfileAndBAnswersFromHisConversations() {
        // Bea is made first, so Ali, signed up last, holds the session.
        val b = account("Bea"); val a = account("Ali")
        // A opens B's profile from the room's user options and taps its message button
        val profile = start(OtherProfileActivity::class.java, Intent(host, OtherProfileActivity::class.java).putExtra("otherDisplayId", did(b)))
        // Waits for B's name to appear, so the message button acts on a loaded profile.
        await(10_000) { profile.findViewById<TextView>(R.id.otherProfileName).text.toString().contains("Bea") }
        profile.findViewById<View>(R.id.btnOtherMsg).performClick()
        // Builds the chat from the exact Intent the profile started, so it carries the extras the
        // profile chose.
        val chatA = start(PrivateChatActivity::class.java, shadowOf(profile).nextStartedActivity)
        say(chatA, "hello")
        // Waiting between the sends makes the count of 1 check the first message on its own.
        await(10_000) { messages(a, b) == 1 }
        say(chatA, "how are you")
        say(chatA, "   ")   // an empty message is not sent
        // Three sends give two stored messages, which checks that the blank send was dropped. The
        // later count of 3 after B's reply backs this up.
        await(10_000) { messages(a, b) == 2 }
        // B: the conversations list (Profile's chats button), then the chat from its row
        signIn(b)
        // Started with no extras, so the list holds the signed-in user's own conversations, here
        // B's.
        val list = start(ConversationsActivity::class.java, Intent(host, ConversationsActivity::class.java))
        val convs = list.findViewById<RecyclerView>(R.id.recyclerConversations)
        // A single row, Ali: the pair's chat is listed once, however many messages it holds.
        await(10_000) { rows(convs, R.id.txtConvName) == listOf("Ali") }
        // The row shows the last text written, which is A's second message.
        assertEquals(listOf("how are you"), rows(convs, R.id.txtConvLast))
        // Exactly one time cell has the shape of two digits, a dash, two digits, a space and then
        // two colon-separated digit pairs.
        assertEquals(1, rows(convs, R.id.txtConvTime).count { it.matches(Regex("\\d\\d-\\d\\d \\d\\d:\\d\\d")) })
        convs.getChildAt(0).performClick()
        // Tapping the row starts the chat, and building it from the list's next Intent opens the
        // same pair from B's side.
        val chatB = start(PrivateChatActivity::class.java, shadowOf(list).nextStartedActivity)
        val rvB = chatB.findViewById<RecyclerView>(R.id.recyclerPrivateChat)
        // B sees both of A's messages, oldest first.
        await(10_000) { rows(rvB, R.id.txtPMText) == listOf("hello", "how are you") }
        say(chatB, "fine")
        // Three stored messages: A's two and B's reply.
        await(10_000) { messages(a, b) == 3 }
        // A's screen, still open, shows the answer
        await(20_000) { rows(chatA.findViewById(R.id.recyclerPrivateChat), R.id.txtPMText) == listOf("hello", "how are you", "fine") }
    }

    /**
     * MainActivity's notifier shows an alert for a new message from the other party and opens that
     * chat from it.
     */
    @Test fun theNotifierReportsANewMessageAndOpensItsChat() {
        val a = account("Ali"); val b = account("Bea")
        // Both sides derive the same chat node from the two uids.
        val pair = ChatPair.id(a.uid, b.uid)
        // what A's chat screen writes for each message (PrivateChatActivity.sendMessage)
        fun fromA(key: String, text: String, ts: Long) {
            // The message node, under a key the test chooses.
            TestServer.put("chats/$pair/messages/$key", mapOf("senderUid" to a.uid, "senderDisplayId" to did(a), "text" to text, "timestamp" to ts))
            // In meta, a is the latest sender and b is the other party. The notifier reports from
            // this node.
            TestServer.put("chats/$pair/meta", mapOf("a" to a.uid, "b" to b.uid, "lastText" to text, "timestamp" to ts))
        }
        // m1 is written before MainActivity exists. The check at the end shows that it is not
        // reported.
        fromA("m1", "first", 1_000L)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Waits until the notifier exists and TestServer has a subscriber on chats, so m2 is
        // written while it is being watched.
        await(15_000) { main.pmNotifier != null && TestServer.subscribed("chats") }
        fromA("m2", "second", 2_000L)
        var alert: android.app.AlertDialog? = null
        await(20_000) {
            // Keeps the alert whose message is the sender's name, a colon and the text, so that
            // its button can be pressed later.
            alert = ShadowDialog.getShownDialogs().filterIsInstance<android.app.AlertDialog>().firstOrNull { shadowOf(it).message?.toString() == "Ali: second" }
            alert != null
        }
        // My own answer rewrites meta with me as its sender: only A's next message is reported.
        TestServer.put("chats/$pair/meta", mapOf("a" to b.uid, "b" to a.uid, "lastText" to "mine", "timestamp" to 3_000L))
        // A's next message after B's own meta write must be reported.
        fromA("m3", "third", 4_000L)
        await(20_000) { ShadowDialog.getShownDialogs().any { (it as? android.app.AlertDialog)?.let { d -> shadowOf(d).message?.toString() == "Ali: third" } == true } }
        // Neither the old m1 nor B's own write to meta produced an alert.
        for (text in listOf("Ali: first", "Ali: mine"))
            assertEquals(null, ShadowDialog.getShownDialogs().firstOrNull { (it as? android.app.AlertDialog)?.let { d -> shadowOf(d).message?.toString() == text } == true })
        // The positive button of the alert for m2 opens the chat with its sender.
        alert!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // peek waits for the start without taking it off the list. The next line then takes it.
        await { shadowOf(main).peekNextStartedActivity() != null }
        val open = shadowOf(main).nextStartedActivity
        assertEquals(PrivateChatActivity::class.java.name, open.component?.className)
        // The chat opens with A's uid as otherUid, which is the other party from B's side.
        assertEquals(a.uid, open.getStringExtra("otherUid"))
    }

    @Test fun aLongPressCopiesAMessage() {
        val a = account("Ali"); val b = account("Bea")
        // A stored message under the pair's chat node, which is the node PrivateChatActivity
        // reads.
        TestServer.put("chats/${ChatPair.id(a.uid, b.uid)}/messages/m1", mapOf("senderUid" to a.uid, "text" to "copy me", "timestamp" to 1L))
        // b is signed in because it was signed up last, so otherUid a opens the chat between b and
        // a.
        val chat = start(PrivateChatActivity::class.java, Intent(host, PrivateChatActivity::class.java).putExtra("otherUid", a.uid))
        val rv = chat.findViewById<RecyclerView>(R.id.recyclerPrivateChat)
        await(10_000) { rows(rv, R.id.txtPMText) == listOf("copy me") }
        // A long press opens a dialog, and its positive button copies the message.
        rv.getChildAt(0).performLongClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Waits for the copy toast before the clipboard is read.
        await { ShadowToast.getTextOfLatestToast() == "📋 تم النسخ" }
        // The copied text is the first item of the application ClipboardManager's primary clip.
        val clip = (RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals("copy me", clip.getItemAt(0).text.toString())
    }

    @Test fun noChatWithMyself() {
        val a = account("Ali")
        // The only account is the signed-in one, so otherUid is the caller's own uid.
        val chat = start(PrivateChatActivity::class.java, Intent(host, PrivateChatActivity::class.java).putExtra("otherUid", a.uid))
        // The screen refuses with a toast and finishes itself during setup.
        assertEquals("لا يمكن المراسلة مع نفسك", ShadowToast.getTextOfLatestToast())
        assertTrue(chat.isFinishing)
    }
}
