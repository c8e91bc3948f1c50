package com.valmerix.app

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.valmerix.rvdb.DataSnapshot
import com.valmerix.rvdb.DatabaseError
import com.valmerix.rvdb.DatabaseReference
import com.valmerix.rvdb.RvDatabase
import com.valmerix.rvdb.ValueEventListener

/**
 * قائمة الأصدقاء + الطلبات الواردة والصادرة (FriendManager), live from the database.
 * A row opens the user's profile; incoming requests are accepted or rejected here, outgoing ones
 * cancelled.
 */
class FriendsActivity : AppCompatActivity() {

    companion object {
        init {
            L10n.register(mapOf(
                "👥 أصدقائي (%1\$s)" to "👥 My friends (%1\$s)",
                "📥 طلبات واردة (%1\$s)" to "📥 Incoming requests (%1\$s)",
                "📤 طلبات صادرة (%1\$s)" to "📤 Sent requests (%1\$s)",
                "لا يوجد" to "None",
                "قبول" to "Accept", "رفض" to "Reject", "إلغاء الطلب" to "Cancel request",
                "🎉 صرتوا أصدقاء!" to "🎉 You are friends now!"
            ))
        }
    }

    private val db: DatabaseReference = RvDatabase.getInstance().reference
    private lateinit var llFriends: LinearLayout
    private lateinit var llIncoming: LinearLayout
    private lateinit var llOutgoing: LinearLayout
    private lateinit var txtFriendsTitle: TextView
    private lateinit var txtIncomingTitle: TextView
    private lateinit var txtOutgoingTitle: TextView
    private var myUid = ""
    private val listeners = ArrayList<Pair<DatabaseReference, ValueEventListener>>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_friends)
        myUid = AppSession.uid() ?: run { finish(); return }

        llFriends = findViewById(R.id.llFriends)
        llIncoming = findViewById(R.id.llIncoming)
        llOutgoing = findViewById(R.id.llOutgoing)
        txtFriendsTitle = findViewById(R.id.txtFriendsTitle)
        txtIncomingTitle = findViewById(R.id.txtIncomingTitle)
        txtOutgoingTitle = findViewById(R.id.txtOutgoingTitle)

        watch(FriendManager.friendsRef(myUid)) { snap ->
            txtFriendsTitle.text = L10n.t("👥 أصدقائي (%1\$s)", snap.children.count())
            fill(llFriends, snap) { emptyList() }
        }
        watch(FriendManager.requestsTo(myUid)) { snap ->
            txtIncomingTitle.text = L10n.t("📥 طلبات واردة (%1\$s)", snap.children.count())
            fill(llIncoming, snap) { uid ->
                listOf(
                    L10n.t("قبول") to {
                        FriendManager.acceptFriendRequest(myUid, uid) { res ->
                            toast(if (res == "ok") L10n.t("🎉 صرتوا أصدقاء!") else "❌ $res")
                        }
                    },
                    L10n.t("رفض") to { FriendManager.rejectFriendRequest(myUid, uid) }
                )
            }
        }
        watch(FriendManager.outgoingRef(myUid)) { snap ->
            txtOutgoingTitle.text = L10n.t("📤 طلبات صادرة (%1\$s)", snap.children.count())
            fill(llOutgoing, snap) { uid ->
                listOf(L10n.t("إلغاء الطلب") to { FriendManager.cancelFriendRequest(myUid, uid) })
            }
        }
    }

    private fun watch(ref: DatabaseReference, onData: (DataSnapshot) -> Unit) {
        val l = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) { if (!isFinishing) onData(snapshot) }
            override fun onCancelled(error: DatabaseError) {}
        }
        ref.addValueEventListener(l)
        listeners.add(ref to l)
    }

    /** One row per child key (a uid): its name, then the row's action buttons. */
    private fun fill(
        list: LinearLayout, snap: DataSnapshot,
        actions: (String) -> List<Pair<String, () -> Unit>>
    ) {
        list.removeAllViews()
        if (!snap.children.iterator().hasNext()) {
            list.addView(TextView(this).apply {
                text = L10n.t("لا يوجد"); setTextColor(Color.parseColor("#888888")); setPadding(0, 6, 0, 6)
            })
            return
        }
        for (child in snap.children) {
            val uid = child.key ?: continue
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(0, 6, 0, 6)
            }
            val name = TextView(this).apply {
                // An incoming request carries the sender's name; other rows read it from users/.
                text = child.child("name").value?.toString() ?: uid
                setTextColor(Color.WHITE)
                textSize = 15f
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                setOnClickListener {
                    startActivity(Intent(this@FriendsActivity, OtherProfileActivity::class.java)
                        .putExtra("otherUid", uid))
                }
            }
            if (!child.child("name").exists()) {
                db.child("users").child(uid).child("name").get().addOnSuccessListener { n ->
                    n.value?.toString()?.let { name.text = it }
                }
            }
            row.addView(name)
            for ((label, action) in actions(uid)) {
                row.addView(Button(this).apply { text = label; setOnClickListener { action() } })
            }
            list.addView(row)
        }
    }

    private fun toast(msg: String) =
        android.widget.Toast.makeText(this, msg, android.widget.Toast.LENGTH_LONG).show()

    override fun onDestroy() {
        for ((ref, l) in listeners) ref.removeEventListener(l)
        super.onDestroy()
    }
}
