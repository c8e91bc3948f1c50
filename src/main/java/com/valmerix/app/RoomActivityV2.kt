/*
 * Runs a room screen. It reads the room id from the launching intent, then loads the signed-in
 * user's display id, global rank and role in that room from the database. Only after that does it
 * wire the buttons. The gift, games and chat buttons open bottom sheets that get the room id,
 * display id and a user id as arguments. The settings button lets room owners, room admins or
 * users with global rank owner write a max-seat count. A win ticker is attached to the window in
 * onCreate and detached in onDestroy.
 */
package com.valmerix.app

import android.app.AlertDialog
import android.os.Bundle
import android.view.ViewGroup
import android.widget.Button
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.valmerix.rvauth.RvAuth
import com.valmerix.rvdb.DatabaseReference
import com.valmerix.rvdb.RvDatabase

class RoomActivityV2 : AppCompatActivity() {

    companion object {
        /**
         * Maps the Arabic key used in the settings toast to its English text once, when the class
         * is first loaded.
         */
        init { L10n.register(mapOf("🌍 الدخول كمالك عام — تحكم كامل" to "🌍 Entering as global owner — full control")) }
    }


    private lateinit var db : DatabaseReference

    private var roomId    = ""
    var myDisplayId = ""
    var myUserId    = ""
    /**
     * Role inside this room. It stays "user" unless the room's owner matches the uid or the member
     * entry under the display id gives a role.
     */
    var myRole      = "user"
    /**
     * Filled by a fetch separate from the room fetch, so it can still be empty when the buttons
     * first become usable.
     */
    var myGlobalRank = ""

    private var roomWinTicker: LuckyWinTicker? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_room_v2)

        roomWinTicker = LuckyWinTicker()
        (window.decorView as? ViewGroup)?.let { roomWinTicker?.attach(this, it, 74) }
        db      = RvDatabase.instance.reference
        roomId  = intent.getStringExtra("roomId") ?: ""
        // Without a room id, every room path below would point at an empty child, so the screen
        // closes before loading anything.
        if (roomId.isEmpty()) { Toast.makeText(this,"Room ID missing",Toast.LENGTH_SHORT).show(); finish(); return }
        loadUser()
    }

    private fun loadUser() {
        val user = RvAuth.getInstance().currentUser ?: run { finish(); return }
        myUserId = user.uid
        db.child("users").child(user.uid).get().addOnSuccessListener { snap ->
            myDisplayId = snap.child("displayId").value?.toString() ?: ""
            // Users without a display id skip the rank and room lookups and keep role "user",
            // because members are keyed by display id.
            if (myDisplayId.isNotEmpty()) {
                db.child("users").child(user.uid).child("rank").get()
                    .addOnSuccessListener { myGlobalRank = it.value?.toString() ?: "" }
                    .addOnFailureListener { myGlobalRank = "" }
                db.child("rooms").child(roomId).get().addOnSuccessListener { roomSnap ->
                    val owner = roomSnap.child("owner").value?.toString() ?: ""
                    // The owner is matched by uid, while members are matched by display id. For
                    // example, owner "u1" and myUserId "u1" give "owner" without reading members.
                    if (owner == myUserId) myRole = "owner"
                    else myRole = roomSnap.child("members").child(myDisplayId).child("role").value?.toString() ?: "user"
                    // Buttons are wired only once the role is known, so taps before this point do
                    // nothing.
                    setupButtons()
                }
            } else setupButtons()
        }
    }

    private fun setupButtons() {
        findViewById<Button>(R.id.btnGift).setOnClickListener {
            Toast.makeText(this,"V2 GIFT CLICK",Toast.LENGTH_SHORT).show()
            val sheet = GiftBottomSheet()
            sheet.arguments = Bundle().apply {
                putString("roomId",    roomId)
                putString("displayId", myDisplayId)
                putString("userId",    myUserId)
            }
            sheet.show(supportFragmentManager, "GiftBottomSheet")
        }

        findViewById<Button>(R.id.btnGames).setOnClickListener {
            val sheet = GameBottomSheet()
            sheet.arguments = Bundle().apply {
                putString("roomId",    roomId)
                putString("displayId", myDisplayId)
                // The games sheet takes its user id from AppSession rather than myUserId. With no
                // session it gets an empty string.
                putString("userId",    AppSession.uid() ?: "")
            }
            sheet.show(supportFragmentManager, "GameBottomSheet")
        }
        findViewById<Button>(R.id.btnMic).setOnClickListener   { Toast.makeText(this,"Mic System",Toast.LENGTH_SHORT).show() }
        findViewById<Button>(R.id.djButton).setOnClickListener { Toast.makeText(this,"DJ System",Toast.LENGTH_SHORT).show() }
        findViewById<Button>(R.id.btnUsers).setOnClickListener { Toast.makeText(this,"Members",Toast.LENGTH_SHORT).show() }
        findViewById<Button>(R.id.btnSettings).setOnClickListener {
            val isGlobalOwner = myGlobalRank == "owner"
            Toast.makeText(this,if (isGlobalOwner) L10n.t("🌍 الدخول كمالك عام — تحكم كامل") else "",Toast.LENGTH_LONG).show()
            // Access needs room role owner or admin, or global rank owner. Moderators and plain
            // users get the refusal toast.
            if (myRole != "owner" && myRole != "admin" && !isGlobalOwner) {Toast.makeText(this,"Admins only",Toast.LENGTH_SHORT).show(); return@setOnClickListener}
            val seats = arrayOf("15","20","25","30")
            AlertDialog.Builder(this).setTitle("Max Seats")
                .setItems(seats){_,i->db.child("rooms").child(roomId).child("settings").child("maxSeats").setValue(seats[i].toInt())}.show()
        }
        findViewById<Button>(R.id.btnChat).setOnClickListener {
            val sheet = ChatBottomSheet()
            sheet.arguments = Bundle().apply {
                putString("roomId",    roomId)
                putString("displayId", myDisplayId)
                putString("userId",    myUserId)
            }
            sheet.show(supportFragmentManager, "ChatBottomSheet")
        }
    }





    override fun onDestroy() {
        super.onDestroy()
        // Detaches the ticker attached in onCreate and drops the reference, so the destroyed
        // activity no longer holds it.
        roomWinTicker?.detach()
        roomWinTicker = null
    }
}
