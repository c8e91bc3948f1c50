/*
 * Runs a one-to-one chat screen between the signed-in user and one other user. The other user
 * arrives either as a uid or as a display id that is looked up first. Once the peer uid is known,
 * openChat builds the pair id, loads the peer's name into the title and attaches a live listener
 * on the pair's messages node. That listener rebuilds the sorted list behind the adapter on every
 * change. Sending pushes a new message and overwrites the pair's meta summary, gifts go through a
 * picker dialog to GiftSender, and onDestroy detaches the listener.
 */
package com.valmerix.app

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.valmerix.app.gifts.GiftSender
import com.valmerix.rvauth.RvAuth
import com.valmerix.rvdb.DataSnapshot
import com.valmerix.rvdb.DatabaseError
import com.valmerix.rvdb.DatabaseReference
import com.valmerix.rvdb.RvDatabase
import com.valmerix.rvdb.ValueEventListener

class PrivateChatActivity : AppCompatActivity() {

    companion object {
        init {
            // Runs once when the class is first loaded, so L10n.t can return English text for
            // these toast and dialog keys.
            L10n.register(
                mapOf(
                    "❌ المستخدم غير موجود" to "❌ User not found",
                    "لا يمكن المراسلة مع نفسك" to "You cannot message yourself",
                    "لا توجد هدايا" to "No gifts available",
                    "🎁 إرسال هدية خاصة" to "🎁 Send Private Gift",
                    "إلغاء" to "Cancel"
                )
            )
        }
    }

    private val auth = RvAuth.getInstance()
    private val db: DatabaseReference = RvDatabase.getInstance().getReference()

    private var myUid: String = ""
    /**
     * Stays empty until openChat succeeds; showGiftDialog checks this before offering gifts.
     */
    private var otherUid: String = ""
    private var pairId: String = ""

    private lateinit var txtTitle: TextView
    private lateinit var recycler: RecyclerView
    private lateinit var etMsg: EditText
    private lateinit var btnSend: Button
    private lateinit var btnGift: Button

    private val messages = mutableListOf<PrivateMessage>()
    private lateinit var adapter: PrivateChatAdapter
    /**
     * Null until openChat runs, and sendMessage returns early while it is null, so text typed
     * before the peer is resolved is not sent.
     */
    private var messagesRef: DatabaseReference? = null
    private var listener: ValueEventListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_private_chat)

        val uid = AppSession.uid()
        // Without a session uid the screen closes before any view is bound.
        if (uid == null) { finish(); return }
        myUid = uid

        val displayIdOrUid = intent.getStringExtra("otherUid") ?: ""
        val otherDisplayId = intent.getStringExtra("otherDisplayId") ?: ""

        txtTitle = findViewById(R.id.txtChatTitle)
        recycler = findViewById(R.id.recyclerPrivateChat)
        etMsg = findViewById(R.id.etPrivateMsg)
        btnSend = findViewById(R.id.btnPrivateSend)
        btnGift = findViewById(R.id.btnPrivateGift)

        recycler.layoutManager = LinearLayoutManager(this)
        adapter = PrivateChatAdapter(messages, myUid)
        recycler.adapter = adapter

        btnSend.setOnClickListener { sendMessage() }
        btnGift.setOnClickListener { showGiftDialog() }

        // The "otherUid" extra wins when both extras are present; with neither, the activity
        // closes.
        if (displayIdOrUid.isNotEmpty()) {
            // إذا جاء UID مباشرة
            openChat(otherUid = displayIdOrUid, otherDisplayId = otherDisplayId)
        } else if (otherDisplayId.isNotEmpty()) {
            resolveUid(otherDisplayId)
        } else {
            finish()
        }
    }

    private fun resolveUid(displayId: String) {
        // The lookup answers through a callback: a null uid closes the screen, otherwise the
        // display id is passed on as a title fallback.
        UserResolver.findUidByDisplayId(db, displayId) { uid ->
            if (uid == null) {
                Toast.makeText(this, L10n.t("❌ المستخدم غير موجود"), Toast.LENGTH_SHORT).show()
                finish()
                return@findUidByDisplayId
            }
            openChat(otherUid = uid, otherDisplayId = displayId)
        }
    }

    private fun openChat(otherUid: String, otherDisplayId: String) {
        this.otherUid = otherUid

        if (myUid == otherUid) {
            Toast.makeText(this, L10n.t("لا يمكن المراسلة مع نفسك"), Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        // Both the listener and sendMessage use chats/pairId, with messages and meta as sibling
        // children.
        pairId = ChatPair.id(myUid, otherUid)
        messagesRef = db.child("chats").child(pairId).child("messages")

        // تحميل اسم الطرف الآخر
        db.child("users").child(otherUid).child("name").get().addOnSuccessListener { s ->
            val name = (s.value)?.toString()
            // The title falls back to the display id and then to the raw uid only when the stored
            // name value is null.
            val shown = name ?: (if (otherDisplayId.isNotEmpty()) otherDisplayId else this.otherUid)
            txtTitle.text = "💬 محادثة خاصة مع $shown"
        }

        loadMessages()
    }

    private fun loadMessages() {
        listener = object : ValueEventListener {
            // Each callback carries the whole node, so the list is cleared and rebuilt.
            // Unparseable children are skipped, and sorting is ascending by timestamp, so entries
            // parsed with timestamp 0 come first. The view then scrolls to the newest entry.
            override fun onDataChange(snapshot: DataSnapshot) {
                messages.clear()
                for (child in snapshot.children) {
                    val m = parsePrivateMessage(child) ?: continue
                    messages.add(m)
                }
                messages.sortBy { it.timestamp }

                adapter.notifyDataSetChanged()
                if (messages.isNotEmpty()) recycler.scrollToPosition(messages.size - 1)
            }

            // Errors are ignored, and the list keeps whatever it last showed.
            override fun onCancelled(error: DatabaseError) {}
        }
        messagesRef?.addValueEventListener(listener!!)
    }

    private fun parsePrivateMessage(d: DataSnapshot): PrivateMessage? {
        val v = d.value

        // This handles a message stored as one string. For example, "senderUid=u1,
        // senderDisplayId=d1, text=hi, there, timestamp=5" gives sender u1, display id d1 and
        // timestamp 5. The text pattern is lazy up to ", timestamp=", so it keeps the comma in
        // "hi, there". The two id patterns stop at the first comma or ')'.
        if (v is String) {
            val s = v

            val senderUid =
                Regex("""senderUid=([^,)]*)""").find(s)?.groupValues?.get(1)?.trim().orEmpty()
            // A message with no sender uid is dropped rather than shown.
            if (senderUid.isEmpty()) return null

            val displayId =
                Regex("""senderDisplayId=([^,)]*)""").find(s)?.groupValues?.get(1)?.trim().orEmpty()

            val text =
                Regex("""text=(.*?), timestamp=""").find(s)?.groupValues?.get(1)?.trim().orEmpty()

            val ts =
                Regex("""timestamp=([0-9]+)""").find(s)?.groupValues?.get(1)?.toLongOrNull() ?: 0L

            return PrivateMessage(senderUid, displayId, text, ts)
        }

        // fallback عند اختلاف طريقة القراءة
        val senderUid = d.child("senderUid").value?.toString() ?: return null
        val displayId = d.child("senderDisplayId").value?.toString() ?: ""
        val text = d.child("text").value?.toString() ?: ""
        val ts = d.child("timestamp").value?.toString()?.toLongOrNull() ?: 0L
        return PrivateMessage(senderUid, displayId, text, ts)
    }

    private fun sendMessage() {
        val txt = etMsg.text.toString().trim()
        if (txt.isEmpty()) return

        val ref = messagesRef ?: return

        // The push key is a new child id made on the client; if no key comes back, nothing is
        // written.
        val msgId = ref.push().key ?: return
        val now = System.currentTimeMillis()

        ref.child(msgId).setValue(
            mapOf(
                "senderUid" to myUid,
                "senderDisplayId" to (AppSession.displayId() ?: ""),
                "text" to txt,
                "timestamp" to now
            )
        )

        // This is a separate write, not awaited. It replaces the whole meta node each time, so "a"
        // is always the latest sender and lastText the latest message.
        db.child("chats").child(pairId).child("meta").setValue(
            mapOf(
                "a" to myUid,
                "b" to otherUid,
                "lastText" to txt,
                "timestamp" to now
            )
        )

        // The input is cleared at once, whatever the outcome of either write.
        etMsg.setText("")
    }

    override fun onDestroy() {
        super.onDestroy()
        // Detaching stops later snapshots from touching the adapter and views of a destroyed
        // activity.
        listener?.let { messagesRef?.removeEventListener(it) }
    }

    private fun showGiftDialog() {
        if (otherUid.isEmpty()) return

        val gifts = GiftRepository.getAllGifts()
        if (gifts.isEmpty()) {
            Toast.makeText(this, L10n.t("لا توجد هدايا"), Toast.LENGTH_SHORT).show()
            return
        }

        // The labels are built in the same order as gifts, so the dialog's which index selects the
        // matching gift.
        val names = gifts.map { "${it.name} (${it.price})" }.toTypedArray()

        AlertDialog.Builder(this)
            .setTitle(L10n.t("🎁 إرسال هدية خاصة"))
            .setItems(names) { _, which ->
                val gift = gifts[which]
                sendPrivateGift(gift)
            }
            .setNegativeButton(L10n.t("إلغاء"), null)
            .show()
    }

    private fun sendPrivateGift(gift: Gift) {
        // The result is handled inside runOnUiThread before any view is touched. The message toast
        // always shows, while the input is cleared only when ok is true.
        GiftSender.sendPrivateGift(myUid, otherUid, gift) { ok, message ->
            runOnUiThread {
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
                if (ok) {
                    etMsg.setText("")
                }
            }
        }
    }
}
