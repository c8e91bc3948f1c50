/*
 * Watches the chats node for chats that include the current user and shows a dialog when one gets
 * a newer message from the other side. start first reads all chats once to fill seenTimes with
 * each chat's current timestamp, then attaches a live listener, and does so even if that read
 * fails. The listener compares each chat's meta timestamp with seenTimes and updates the map
 * afterward. showNotification resolves the other user's name through nameCache before notifyDialog
 * shows the dialog, whose Open button passes the other uid to onOpen. stop detaches the listener,
 * and running keeps repeated start calls from doing anything.
 */
package com.valmerix.app

import android.app.AlertDialog
import android.content.Context
import com.valmerix.rvauth.RvAuth
import com.valmerix.rvdb.DataSnapshot
import com.valmerix.rvdb.DatabaseError
import com.valmerix.rvdb.DatabaseReference
import com.valmerix.rvdb.RvDatabase
import com.valmerix.rvdb.ValueEventListener

// يعرض نافذة حوار عند وصول رسالة خاصة جديدة
class PrivateMessageNotifier(
    private val context: Context,
    private val onOpen: (otherUid: String) -> Unit
) {
    companion object {
        init {
            L10n.register(mapOf(
                "💬 رسالة خاصة جديدة" to "💬 New private message",
                "فتح" to "Open",
                "لاحقاً" to "Later"
            ))
        }
    }

    private val auth = RvAuth.getInstance()
    private val db: DatabaseReference = RvDatabase.getInstance().reference
    private var chatsListener: ValueEventListener? = null
    private val seenTimes = HashMap<String, Long>()  // chatId -> آخر timestamp شاهدناه
    private var running = false
    private var nameCache = HashMap<String, String>()  // uid -> name

    fun start() {
        // running is set before the async read, so a second start during loading returns here.
        if (running) return
        // With no session uid, running stays false and start can be tried again later.
        val myUid = AppSession.uid() ?: return
        running = true

        // تحميل كل المحادثات الحالية علشان نعرف آخر رسالة لكل محادثة (حتى لا نعتبر القديم جديداً)
        db.child("chats").get().addOnSuccessListener { snap ->
            for (c in snap.children) {
                val meta = c.child("meta")
                // Chats missing either participant are skipped.
                val a = meta.child("a").value?.toString() ?: continue
                val b = meta.child("b").value?.toString() ?: continue
                if (a == myUid || b == myUid) {
                    // A missing or non-numeric timestamp becomes 0, which the listener treats as
                    // having no recorded time.
                    val ts = meta.child("timestamp").value?.toString()?.toLongOrNull() ?: 0L
                    seenTimes[c.key ?: ""] = ts
                }
            }
            // Attaching only after seeding means existing chats already have a recorded time; if
            // the read fails, every chat's first appearance is only recorded.
            attachListener(myUid)
        }.addOnFailureListener { attachListener(myUid) }
    }

    private fun attachListener(myUid: String) {
        // If stop ran while the seed read was pending, running is false and nothing attaches; the
        // null check prevents a second registration.
        if (!running || chatsListener != null) return
        chatsListener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // Each change delivers the whole chats node, so all chats are rechecked; those
                // whose timestamp has not risen show nothing.
                for (c in snapshot.children) {
                    val chatId = c.key ?: continue
                    val meta = c.child("meta")
                    val a = meta.child("a").value?.toString() ?: continue
                    val b = meta.child("b").value?.toString() ?: continue
                    if (a != myUid && b != myUid) continue
                    val ts = meta.child("timestamp").value?.toString()?.toLongOrNull() ?: 0L
                    val previousTs = seenTimes[chatId] ?: 0L
                    // The other participant is whichever side is not me.
                    val otherUid = if (a == myUid) b else a
                    val lastText = meta.child("lastText").value?.toString() ?: ""
                    // A zero previousTs means the chat had no recorded time, so its first
                    // appearance only records it. Seen 1000 then 1500 shows a dialog; an unseen
                    // chat at 1500 does not. Meta's "a" is the latest sender, so my own message
                    // shows none.
                    if (ts > previousTs && previousTs > 0L && a != myUid) {
                        // رسالة جديدة فعلاً (ليست الأولى عند أول تشغيل)
                        showNotification(otherUid, lastText, chatId)
                    }
                    // Recorded even when no dialog is shown, so the same timestamp never triggers
                    // twice.
                    seenTimes[chatId] = ts
                }
            }
            override fun onCancelled(error: DatabaseError) {}
        }
        // Non-null here because it was assigned just above.
        db.child("chats").addValueEventListener(chatsListener!!)
    }

    private fun showNotification(otherUid: String, lastText: String, pairId: String) {
        // نحصل على الاسم (مع كاش)
        val cachedName = nameCache[otherUid]
        // A cached name shows the dialog immediately without a database read.
        if (cachedName != null) {
            notifyDialog(cachedName, lastText, otherUid)
            return
        }
        db.child("users").child(otherUid).child("name").get().addOnSuccessListener { snap ->
            val nm = snap.value?.toString() ?: otherUid
            nameCache[otherUid] = nm
            notifyDialog(nm, lastText, otherUid)
        }
    }

    private fun notifyDialog(senderName: String, lastText: String, otherUid: String) {
        // Any exception from building or showing the dialog is dropped.
        try {
            AlertDialog.Builder(context)
                .setTitle(L10n.t("💬 رسالة خاصة جديدة"))
                .setMessage("$senderName: $lastText")
                .setPositiveButton(L10n.t("فتح")) { _, _ -> onOpen(otherUid) }
                .setNegativeButton(L10n.t("لاحقاً"), null)
                .setCancelable(true)
                .show()
        } catch (_: Exception) { }
    }

    fun stop() {
        if (!running) return
        // Clearing running first makes a still-pending seed callback skip attaching. seenTimes and
        // nameCache are kept, and a later start reseeds over them.
        running = false
        chatsListener?.let { db.child("chats").removeEventListener(it) }
        chatsListener = null
    }
}
