/*
 * Shows the session user's conversations by listening to the whole "chats" node, keeping only
 * chats whose meta pair includes the session uid, sorting them newest first and feeding them to
 * ConversationsAdapter. Tapping a row opens PrivateChatActivity with the other user's uid. After
 * each rebuild, names are looked up one by one and patched into the items, which triggers a
 * re-render. The listener is attached in onCreate and detached in onDestroy.
 */
package com.valmerix.app

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.valmerix.rvauth.RvAuth
import com.valmerix.rvdb.DataSnapshot
import com.valmerix.rvdb.DatabaseError
import com.valmerix.rvdb.DatabaseReference
import com.valmerix.rvdb.RvDatabase
import com.valmerix.rvdb.ValueEventListener

class ConversationsActivity : AppCompatActivity() {

    private val auth = RvAuth.getInstance()
    private val db: DatabaseReference = RvDatabase.getInstance().reference

    private lateinit var recycler: RecyclerView
    private lateinit var txtEmpty: TextView
    lateinit var adapter: ConversationsAdapter

    private val conversations = mutableListOf<ConversationItem>()
    private var myUid: String = ""
    private var listener: ValueEventListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_conversations)

        val uid = AppSession.uid()
        // Without a session uid there is nothing to filter by, so the screen closes before any
        // view or listener is set up.
        if (uid == null) { finish(); return }
        myUid = uid

        recycler = findViewById(R.id.recyclerConversations)
        txtEmpty = findViewById(R.id.txtEmptyConv)

        recycler.layoutManager = LinearLayoutManager(this)
        // The adapter reads this same mutable list, so refilling conversations and calling
        // notifyDataSetChanged is how new data reaches the screen.
        adapter = ConversationsAdapter(conversations) { conv ->
            startActivity(Intent(this, PrivateChatActivity::class.java).apply {
                putExtra("otherUid", conv.otherUid)
            })
        }
        recycler.adapter = adapter

        loadConversations()
    }

    private fun loadConversations() {
        listener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // Each change delivers the full "chats" subtree, so the list is rebuilt from
                // scratch instead of merged.
                conversations.clear()

                for (chatSnap in snapshot.children) {
                    val meta = chatSnap.child("meta")
                    if (!meta.exists()) continue

                    // Chats missing meta, a or b are skipped silently.
                    val a = meta.child("a").value?.toString() ?: continue
                    val b = meta.child("b").value?.toString() ?: continue

                    if (a != myUid && b != myUid) continue

                    // For example, with a="u1", b="u2" and myUid="u2", otherUid becomes "u1".
                    val otherUid = if (a == myUid) b else a
                    val chatId = chatSnap.key ?: ""
                    val lastText = meta.child("lastText").value?.toString() ?: ""
                    // A missing or non-numeric timestamp becomes 0, which sorts to the bottom.
                    val timestamp = meta.child("timestamp").value?.toString()?.toLongOrNull() ?: 0L

                    conversations.add(ConversationItem(
                        pairId = chatId,
                        otherUid = otherUid,
                        lastText = lastText,
                        timestamp = timestamp
                    ))
                }

                conversations.sortByDescending { it.timestamp }
                adapter.notifyDataSetChanged()
                txtEmpty.visibility = if (conversations.isEmpty()) View.VISIBLE else View.GONE

                // load names
                for (c in conversations) {
                    // The items are newly created on every rebuild, so every name is fetched again
                    // each time.
                    fetchName(c)
                }
            }
            override fun onCancelled(error: DatabaseError) {}
        }
        db.child("chats").addValueEventListener(listener!!)
    }

    private fun fetchName(item: ConversationItem) {
        db.child("users").child(item.otherUid).child("name").get()
            .addOnSuccessListener { snap ->
                val name = snap.value?.toString() ?: return@addOnSuccessListener
                item.otherName = name
                adapter.notifyDataSetChanged()
            }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The listener is null when onCreate finished early, so nothing is removed in that case.
        listener?.let { db.child("chats").removeEventListener(it) }
    }
}
