package com.valmerix.app

import com.valmerix.rvdb.DataSnapshot
import com.valmerix.rvdb.DatabaseError
import com.valmerix.rvdb.DatabaseReference
import com.valmerix.rvdb.RvDatabase
import com.valmerix.rvdb.ValueEventListener

/**
 * FriendManager — طلبات الصداقة + قائمة الأصدقاء.
 *
 * Shape of the DB:
 *   users/{uid}/friends/{otherUid} = true
 *   friendRequests/{toUid}/{fromUid} = { fromDisplayId, name, at }   // طلبات واردة لـ toUid
 *   friendRequestsOut/{fromUid}/{toUid} = at                          // طلبات صادرة من fromUid
 */
object FriendManager {

    private val db: DatabaseReference = RvDatabase.getInstance().reference

    fun friendsRef(uid: String)   = db.child("users").child(uid).child("friends")
    fun requestsTo(uid: String)   = db.child("friendRequests").child(uid)      // incoming to uid
    fun outgoingRef(uid: String)  = db.child("friendRequestsOut").child(uid)  // outgoing from uid

    // ----- States -----
    const val FRIEND_NONE = 0
    const val FRIEND_PENDING_TO = 1   // أنا أرسلت الطلب
    const val FRIEND_PENDING_FROM = 2 // هو أرسل ليّ طلب
    const val FRIEND_YES = 3          // أصدقاء بالفعل

    /** Send a friend request to otherUid. */
    fun sendFriendRequest(myUid: String, myDisplayId: String, myName: String,
                          otherUid: String, onDone: (String) -> Unit = {}) {
        // Empty ids and requests to oneself are reported through onDone and never written.
        if (myUid.isEmpty() || otherUid.isEmpty() || myUid == otherUid) {
            onDone("بيانات غير مكتملة"); return
        }
        val body = mapOf(
            "fromDisplayId" to myDisplayId,
            "name" to (myName.takeIf { it.isNotEmpty() } ?: myDisplayId),
            "at" to System.currentTimeMillis()
        )
        // Both request records go in one updateChildren call, so the incoming and outgoing sides
        // are written together.
        val u = hashMapOf<String, Any?>()
        u["friendRequests/$otherUid/$myUid"] = body
        // This is a second clock read, so it can differ slightly from body["at"].
        u["friendRequestsOut/$myUid/$otherUid"] = System.currentTimeMillis()
        db.updateChildren(u)
            .addOnSuccessListener { onDone("ok") }
            .addOnFailureListener { onDone("فشل إرسال الطلب") }
    }

    /** Accept a friend request: add each to the other's friends and remove requests on both sides. */
    fun acceptFriendRequest(myUid: String, otherUid: String, onDone: (String) -> Unit = {}) {
        // Empty ids return without calling onDone.
        if (myUid.isEmpty() || otherUid.isEmpty()) return
        val u = hashMapOf<String, Any?>()
        u["users/$myUid/friends/$otherUid"] = true
        u["users/$otherUid/friends/$myUid"] = true
        u["friendRequests/$myUid/$otherUid"] = null
        u["friendRequestsOut/$otherUid/$myUid"] = null
        db.updateChildren(u)
            .addOnSuccessListener { onDone("ok") }
            .addOnFailureListener { onDone("فشل قبول الطلب") }
    }

    /** Reject an incoming friend request. */
    fun rejectFriendRequest(myUid: String, otherUid: String) {
        if (myUid.isEmpty() || otherUid.isEmpty()) return
        val u = hashMapOf<String, Any?>()
        // These are the mirror paths of cancelFriendRequest, with the sender and receiver swapped.
        u["friendRequests/$myUid/$otherUid"] = null
        u["friendRequestsOut/$otherUid/$myUid"] = null
        db.updateChildren(u)
    }

    /** Cancel an outgoing friend request (from myUid to otherUid). */
    fun cancelFriendRequest(myUid: String, otherUid: String) {
        if (myUid.isEmpty() || otherUid.isEmpty()) return
        val u = hashMapOf<String, Any?>()
        u["friendRequests/$otherUid/$myUid"] = null
        u["friendRequestsOut/$myUid/$otherUid"] = null
        db.updateChildren(u)
    }

    /** Remove an existing friendship from both lists. */
    fun removeFriend(myUid: String, otherUid: String, onDone: (String) -> Unit = {}) {
        if (myUid.isEmpty() || otherUid.isEmpty()) return
        val u = hashMapOf<String, Any?>()
        u["users/$myUid/friends/$otherUid"] = null
        u["users/$otherUid/friends/$myUid"] = null
        db.updateChildren(u)
            .addOnSuccessListener { onDone("ok") }
            .addOnFailureListener { onDone("فشل إلغاء الصداقة") }
    }

    /**
     * Watch both directions and deliver a single status to the caller.
     * Call [StatusWatcher.start] to attach the listeners and [StatusWatcher.stop] to detach them.
     */
    class StatusWatcher(private val myUid: String, private val otherUid: String,
                        private val onChange: (Int) -> Unit) {
        /**
         * All flags start false, so the first callback can push NONE or PENDING before the other
         * two listeners have reported.
         */
        private var active = false
        private var friends = false
        private var reqFromMe = false   // I sent a request to them
        private var reqToMe = false     // They sent a request to me

        private val friendRef = friendsRef(myUid)
        /**
         * My outgoing state is read from the other user's incoming node, not from
         * friendRequestsOut.
         */
        private val fromMeRef = requestsTo(otherUid).child(myUid) // I wrote here
        private val toMeRef   = requestsTo(myUid).child(otherUid) // They wrote here

        private val friendL = object : ValueEventListener {
            // This listens to my whole friends list, so any friend change re-pushes the status,
            // even when only otherUid matters.
            override fun onDataChange(snap: DataSnapshot) { friends = snap.child(otherUid).exists(); push() }
            // Errors are ignored. The flag keeps its last value and no status is pushed.
            override fun onCancelled(error: DatabaseError) {}
        }
        private val fromMeL = object : ValueEventListener {
            override fun onDataChange(snap: DataSnapshot) { reqFromMe = snap.exists(); push() }
            override fun onCancelled(error: DatabaseError) {}
        }
        private val toMeL = object : ValueEventListener {
            override fun onDataChange(snap: DataSnapshot) { reqToMe = snap.exists(); push() }
            override fun onCancelled(error: DatabaseError) {}
        }

        fun start() {
            // Repeated start calls are no-ops, so listeners are never attached twice.
            if (active) return; active = true
            friendRef.addValueEventListener(friendL)
            fromMeRef.addValueEventListener(fromMeL)
            toMeRef.addValueEventListener(toMeL)
        }
        fun stop() {
            if (!active) return; active = false
            friendRef.removeEventListener(friendL)
            fromMeRef.removeEventListener(fromMeL)
            toMeRef.removeEventListener(toMeL)
        }

        /**
         * Precedence is friends, then my request, then theirs. If both requests exist the result
         * is PENDING_TO. While stopped, late callbacks are dropped.
         */
        private fun push() {
            if (!active) return
            onChange(when {
                friends    -> FRIEND_YES
                reqFromMe  -> FRIEND_PENDING_TO
                reqToMe    -> FRIEND_PENDING_FROM
                else       -> FRIEND_NONE
            })
        }
    }

    /** Creates a watcher for the friendship status between the two users. */
    fun watchStatus(myUid: String, otherUid: String, onChange: (Int) -> Unit): StatusWatcher =
        StatusWatcher(myUid, otherUid, onChange)
}
