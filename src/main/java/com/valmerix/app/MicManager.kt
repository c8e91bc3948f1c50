/*
 * Keeps one room's seats under "mics" in the database and the seat list shown through a MicAdapter
 * in step. toggleMic reads a seat and either frees it, when it holds myDisplayId, or passes lock,
 * role and ban checks before joinSeat moves the user from any old seat into the new one; joining
 * and leaving also update the user's currentMic fields and time-on-mic counters. loadMic listens
 * to the whole room node, and each change goes through applySnapshot, which builds MicModel rows,
 * fetches every occupant's user node, then has decorateCp add partner badges and pass the list to
 * the adapter. lastMicsSig, micGen and expiryHandler are shared by these paths to skip unchanged
 * snapshots, drop stale fetch results and redraw when an enlarged seat count runs out.
 */
package com.valmerix.app

import com.valmerix.rvdb.DatabaseReference

/**
 * Seats store myDisplayId in userId, while myUserId keys this user's node under "users" and is
 * written to the seat as "uid".
 */
class MicManager(
    private val roomRef:     DatabaseReference,
    private val myUserId:    String,
    private val myDisplayId: String
) {

    /**
     * Drops the refresh that applySnapshot schedules for the end of an enlarged seat count; a null
     * token makes the Handler remove every pending callback and message.
     */
    fun clearExpiry() {
        expiryHandler.removeCallbacksAndMessages(null)
    }

    /**
     * The map written whenever a seat is freed; toggleMic, joinSeat and applySnapshot all read a
     * seat with an empty userId as free.
     */
    fun emptySeat(index: Int) = mapOf(
        "userId" to "", "name" to "", "image" to "",
        "index" to index, "muted" to false, "locked" to false,
        "managed" to false, "giftsReceived" to 0
    )

    /**
     * Overwrites the whole seat, so locked and managed go back to false along with the occupant.
     */
    fun clearSeat(index: Int) {
        roomRef.child("mics").child("seat_$index").setValue(emptySeat(index))
    }

    fun toggleMic(
        seatIndex: Int, myRole: String = "user",
        onJoined: (() -> Unit)? = null,
        onLeft: (() -> Unit)? = null,
        onBlocked: ((String) -> Unit)? = null,
        /** يدخل المايك والميكروفون مغلق */
        startMuted: Boolean = false
    ) {
        val ref = roomRef.child("mics").child("seat_$seatIndex")
        // The whole decision rests on this single read of the seat; the lock flags checked further
        // down come from this same snapshot, not a fresh read.
        ref.get().addOnSuccessListener { snap ->
            val s = snap.child("userId").value?.toString() ?: ""
            // Someone else holds the seat: report it and write nothing.
            if (s.isNotEmpty() && s != myDisplayId) {
                onBlocked?.invoke("هذا المايك مشغول")
                return@addOnSuccessListener
            }
            // Tapping one's own seat leaves it.
            if (s == myDisplayId) {
                ref.onDisconnect().cancel()
                ref.setValue(emptySeat(seatIndex))
                val userRef = com.valmerix.rvdb.RvDatabase.getInstance()
                    .getReference("users")
                    .child(myUserId)
                // Clears the room and seat that joinSeat recorded after a successful join.
                userRef.updateChildren(mapOf(
                    "currentMicRoom" to null,
                    "currentMicSeat" to null
                ))
                userRef.get().addOnSuccessListener { user ->
                    val startTime = user.child("micStartTime").value?.toString()?.toLongOrNull()
                    // Worked example: a session of 5,400,000 ms with micRestMs at 0 adds 1 to
                    // micHoursOnMic and stores 1,800,000; a later session of 9,000,000 ms brings
                    // the total to 10,800,000, adding 3 and storing 0.
                    if (startTime != null) {
                        // The part of an hour left over is kept in micRestMs and counted with the next session.
                        val ms = System.currentTimeMillis() - startTime + (user.child("micRestMs").value?.toString()?.toLongOrNull() ?: 0L)
                        val hours = ms / 3600000
                        if (hours > 0) userRef.child("micHoursOnMic")
                            .setValue(com.valmerix.rvdb.ServerValue.increment(hours))
                        userRef.child("micRestMs").setValue(ms % 3600000)
                    }
                    // Removed even when no start time was found, so only the next successful join
                    // sets a new one.
                    userRef.child("micStartTime").removeValue()
                }
                // Runs as soon as the writes are issued, without waiting for them or for the time
                // accounting to finish.
                onLeft?.invoke()
            } else {
                // ┌── ميزة قفل المايكات ─────────────────────────────────────────────
                roomRef.child("settings").child("micLockMode").get().addOnSuccessListener { modeSnap ->
                    val lockMode = modeSnap.value?.toString()?.toIntOrNull() ?: 0
                    val selfLocked = snap.child("locked").value?.toString()?.toBoolean() ?: false
                    val selfManaged = snap.child("managed").value?.toString()?.toBoolean() ?: false
                    val isStaff = myRole == "owner" || myRole == "admin" || myRole == "moderator"

                    // Checks run in order: a locked seat blocks everyone, a managed seat blocks
                    // non-staff, mode 2 blocks everyone, mode 1 blocks only the role "user".
                    // Example: a moderator on a managed seat with mode 1 passes all four.
                    when {
                        selfLocked -> {
                            onBlocked?.invoke("هذا المايك مقفول للجميع")
                            return@addOnSuccessListener
                        }
                        selfManaged && !isStaff -> {
                            onBlocked?.invoke("هذا المايك مخصص للإشراف والإدارة فقط")
                            return@addOnSuccessListener
                        }
                        lockMode == 2 -> {
                            onBlocked?.invoke("المايكات مقفلة للجميع")
                            return@addOnSuccessListener
                        }
                        // This compares myRole with "user" exactly, so a role outside the four
                        // named strings passes mode 1 even though it is not staff at the check
                        // above.
                        lockMode == 1 && myRole == "user" -> {
                            onBlocked?.invoke("المايك مقفل للمشرفين والأدمن فقط")
                            return@addOnSuccessListener
                        }
                    }
                // └─────────────────────────────────────────────────────────────────

                // فحص الحظر داخل الغرفة
                roomRef.child("banned").child(myDisplayId).get().addOnSuccessListener { banSnap ->
                    if (banSnap.exists()) {
                        // The ban list is keyed by myDisplayId; a banned user gets this message
                        // only after passing the lock checks.
                        onBlocked?.invoke("أنت محظور من هذه الغرفة")
                        return@addOnSuccessListener
                    }
                    // نزّل أي موضع قديم
                    joinSeat(ref, seatIndex, startMuted, onJoined)
                }
                } }
        }
    }

    /**
     * Looks for any seat already holding myDisplayId; if several match, oldKey keeps the last one
     * in iteration order.
     */
    private fun joinSeat(ref: DatabaseReference, seatIndex: Int, startMuted: Boolean, onJoined: (() -> Unit)?) {
        roomRef.child("mics").get().addOnSuccessListener { all ->
            var oldKey: String? = null
            all.children.forEach { child ->
                val s = child.child("userId").value?.toString() ?: ""
                if (s == myDisplayId) oldKey = child.key
            }
            // جلب الاسم من node الـ user ثم حجز المقعد
            val joinNew = {
                val userRef = com.valmerix.rvdb.RvDatabase.getInstance().getReference("users").child(myUserId)
                userRef.get().addOnSuccessListener { snap ->
                    val name = snap.child("name").value?.toString() ?: "User"

                    // Unlike emptySeat, this map carries "uid", which applySnapshot needs to fetch
                    // the occupant's user node; the name falls back to "User".
                    ref.setValue(mapOf(
                        "userId"        to myDisplayId,
                        "uid"            to myUserId,
                        "name"          to name,
                        "index"         to seatIndex,
                        "muted"         to startMuted,
                        "locked"        to false,
                        "managed"       to false,
                        "giftsReceived" to 0
                    )).addOnSuccessListener {
                        // Done only after the seat write succeeds; micStartTime is the server
                        // timestamp that toggleMic subtracts from when the user leaves.
                        userRef.updateChildren(mapOf("currentMicRoom" to roomRef.key, "currentMicSeat" to "seat_$seatIndex"))
                        userRef.child("micStartTime").setValue(com.valmerix.rvdb.ServerValue.TIMESTAMP)
                        onJoined?.invoke()
                    }
                }
            }
            // With no old seat the join runs at once; otherwise the old seat is cleared first and
            // the join waits for that write, so on failure onJoined never fires.
            if (oldKey == null) joinNew()
            // تنزيل القديم ثم حجز الجديد
            oldKey?.let { k ->
                roomRef.child("mics").child(k).setValue(emptySeat(k.removePrefix("seat_").toInt()))
                    .addOnSuccessListener { joinNew() }
                    .addOnFailureListener {}
            }
        }
    }

    /**
     * toggleMic treats 0 as open, 1 as closed to the role "user" and 2 as closed to all; no range
     * check is made here.
     */
    fun setMicLockMode(mode: Int, callback: (Boolean) -> Unit) {
        roomRef.child("settings").child("micLockMode").setValue(mode)
            .addOnSuccessListener { callback(true) }
            .addOnFailureListener { callback(false) }
    }

    /**
     * A missing value, a non-integer value and a failed read all report 0.
     */
    fun getMicLockMode(callback: (Int) -> Unit) {
        roomRef.child("settings").child("micLockMode").get()
            .addOnSuccessListener { callback(it.value?.toString()?.toIntOrNull() ?: 0) }
            .addOnFailureListener { callback(0) }
    }

    /**
     * Writes only the flag, so a current occupant stays; toggleMic checks locked only when
     * joining, never when leaving.
     */
    fun lockSeat(seatIndex: Int, callback: (Boolean) -> Unit) {
        roomRef.child("mics").child("seat_$seatIndex").child("locked").setValue(true)
            .addOnSuccessListener { callback(true) }
            .addOnFailureListener { callback(false) }
    }

    fun unlockSeat(seatIndex: Int, callback: (Boolean) -> Unit) {
        roomRef.child("mics").child("seat_$seatIndex").child("locked").setValue(false)
            .addOnSuccessListener { callback(true) }
            .addOnFailureListener { callback(false) }
    }

    fun setSeatManaged(seatIndex: Int, managed: Boolean, callback: (Boolean) -> Unit) {
        roomRef.child("mics").child("seat_$seatIndex").child("managed").setValue(managed)
            .addOnSuccessListener { callback(true) }
            .addOnFailureListener { callback(false) }
    }

    /**
     * Serialized mics and settings from the last snapshot applied; equal input is skipped.
     */
    private var lastMicsSig: String? = null
    private var lastAdapter: MicAdapter? = null
    /**
     * Raised once per applied snapshot so user fetches from an older build cannot publish.
     */
    private var micGen = 0
    /**
     * Bound to the main looper, so the expiry refresh runs on the main thread.
     */
    private val expiryHandler = android.os.Handler(android.os.Looper.getMainLooper())

    private var micListener: com.valmerix.rvdb.ValueEventListener? = null

    /**
     * The listener is on the whole room node, so changes anywhere in the room reach applySnapshot,
     * which filters them by signature.
     */
    fun loadMic(adapter: MicAdapter) {
        lastAdapter = adapter
        // Listener لحظي — يُحدَّث مع كل تغيير في الغرفة
        micListener = roomRef.addValueEventListener(object : com.valmerix.rvdb.ValueEventListener {
            override fun onDataChange(snap: com.valmerix.rvdb.DataSnapshot) {
                applySnapshot(snap, adapter)
            }
            override fun onCancelled(error: com.valmerix.rvdb.DatabaseError) {}
        })
    }

    /** Removes the listener of [loadMic] when the room screen closes. */
    fun stop() { micListener?.let { roomRef.removeEventListener(it) } }

    /**
     * Needs loadMic to have run first; clearing the signature makes an unchanged snapshot rebuild,
     * so the seat count drops once the enlargement has expired.
     */
    private fun refreshMic() {
        val adapter = lastAdapter ?: return
        lastMicsSig = null // تخطي فلتر الإشارة لفرض إعادة الرسم عند انتهاء الصلاحية
        roomRef.addListenerForSingleValueEvent(object : com.valmerix.rvdb.ValueEventListener {
            override fun onDataChange(snap: com.valmerix.rvdb.DataSnapshot) {
                applySnapshot(snap, adapter)
            }
            override fun onCancelled(error: com.valmerix.rvdb.DatabaseError) {}
        })
    }

    private fun applySnapshot(snap: com.valmerix.rvdb.DataSnapshot, adapter: MicAdapter) {
        // ── فلتر تحديث: أعد بناء الصفوف فقط عند تغيّر mics أو settings ──
        val micsSnap  = snap.child("mics")
        val settSnap  = snap.child("settings")
        // Only mics and settings form the signature, so changes elsewhere in the room produce the
        // same string and are ignored.
        val sig = (micsSnap.value?.toString() ?: "-") + "|" + (settSnap.value?.toString() ?: "-")
        if (sig == lastMicsSig) return
        lastMicsSig = sig
        // Captured so the fetch callbacks below can tell whether a newer snapshot started after
        // them.
        val gen = ++micGen

        // Falls back to 15 seats when settings hold no maxSeats.
        val maxSeatsSetting = snap.child("settings").child("maxSeats").getValue(Int::class.java) ?: 15
        val eUntil          = snap.child("settings").child("enlarged_until").value?.toString()?.toLongOrNull() ?: 0L
        val eCount          = snap.child("settings").child("enlarged_maxSeats").getValue(Int::class.java) ?: 0

        // Example: eCount 20 with eUntil still ahead gives 20 seats; once eUntil passes, maxSeats
        // is used; a value of 40 is clamped to 30.
        val seatCount = (if (eCount > 0 && eUntil > 0 && System.currentTimeMillis() < eUntil) eCount else maxSeatsSetting).coerceIn(0, 30)
        
        // Each applied snapshot cancels the previous timer and sets a new one only while
        // enlargement lasts; the 500 ms margin lets the time check above already see eUntil as
        // past.
        expiryHandler.removeCallbacksAndMessages(null)
        val msRemaining = eUntil - System.currentTimeMillis()
        if (eCount > 0 && msRemaining > 0) {
            // جدولة تحديث لحظي عند انتهاء صلاحية توسيع المايكات
            expiryHandler.postDelayed({ refreshMic() }, msRemaining + 500)
        }

        val micsSnapshot = snap.child("mics")
        val micLockMode  = snap.child("settings").child("micLockMode").value?.toString()?.toIntOrNull() ?: 0
        val tempList     = ArrayList<MicModel>()

        // تهيئة المقاعد الفارغة مباشرة من الـ snapshot (0 طلبات، لحظي)
        for (i in 0 until seatCount) {
            val seat   = micsSnapshot.child("seat_$i")
            val locked  = seat.child("locked").value?.toString()?.toBoolean() ?: false
            val managed = seat.child("managed").value?.toString()?.toBoolean() ?: false
            tempList.add(MicModel(index = i, locked = locked, managed = managed, roomMicLockMode = micLockMode))
        }

        // Counts user fetches still outstanding for this build.
        val pending = java.util.concurrent.atomic.AtomicInteger(0)
        val rootRef = com.valmerix.rvdb.RvDatabase.getInstance().getReference()
        val cpLoveArr   = Array(seatCount) { "" }
        val cpFriendArr = Array(seatCount) { "" }

        for (i in 0 until seatCount) {
            val seat    = micsSnapshot.child("seat_$i")
            val userId  = seat.child("userId").value?.toString() ?: ""

            // Free seats keep their placeholder and start no fetch.
            if (userId.isEmpty()) continue

            val name    = seat.child("name").value?.toString()  ?: ""
            val uid     = seat.child("uid").value?.toString()   ?: ""
            // Uses a non-empty displayId field, otherwise the seat's userId.
            val displayId = seat.child("displayId").value?.toString()?.takeIf { it.isNotEmpty() }
                ?: seat.child("userId").value?.toString() ?: uid
            // قراءة آمنة: القيمة قد تكون رقماً أو نصاً
            val gifts   = (seat.child("giftsReceived").value as? Number)?.toLong()
                ?: seat.child("giftsReceived").value?.toString()?.toDoubleOrNull()?.toLong() ?: 0L
            val muted   = seat.child("muted").value?.toString()?.toBoolean() ?: false
            val locked  = seat.child("locked").value?.toString()?.toBoolean() ?: false
            val managed = seat.child("managed").value?.toString()?.toBoolean() ?: false

            tempList[i] = MicModel(
                userId = userId, name = name, displayId = displayId, index = i, image = "",
                giftsReceived = gifts, muted = muted, locked = locked, managed = managed,
                roomMicLockMode = micLockMode
            )

            // Each fetch adds one; whichever callback brings the count to zero, on success or
            // failure, publishes the list.
            pending.incrementAndGet()
            rootRef.child("users").child(uid).get()
                .addOnSuccessListener { udata ->
                    cpLoveArr[i]   = udata.child("cpPartner").value?.toString() ?: ""
                    cpFriendArr[i] = udata.child("friendPartner").value?.toString() ?: ""
                    val dbImage   = udata.child("image").value?.toString()
                        ?: udata.child("photoUrl").value?.toString() ?: ""
                    val dbName    = udata.child("name").value?.toString()?.trim() ?: ""
                    val activeMap = StoreRepository.readActive(udata.child("active"))
                    val deco      = StoreRepository.decoEmojis(activeMap)
                    val frames    = activeMap["frames"] ?: ""
                    val vipDb     = udata.child("vip").value?.toString()?.toIntOrNull() ?: 0
                    val vipStore  = StoreRepository.activeVipLevel(activeMap)
                    // الأولوية لمستوى المتجر، ثم قيمة vip محصورة بين 1 و 10
                    val vipLevel  = if (vipStore > 0) vipStore else if (vipDb > 0) vipDb.coerceIn(1, 10) else 0
                    // GIF avatar
                    val gifUrl    = udata.child("gifAvatar").value?.toString()?.trim() ?: ""

                    // vipLevel and gifAvatar are always replaced; name, image, frame and deco
                    // change only when the user node has a non-empty value, otherwise the seat's
                    // own values stay.
                    tempList[i] = tempList[i].copy(
                        vipLevel  = vipLevel,
                        gifAvatar = gifUrl
                    )
                    if (dbName.isNotEmpty()) tempList[i] = tempList[i].copy(name = dbName)
                    if (dbImage.isNotEmpty()) tempList[i] = tempList[i].copy(image = dbImage)
                    if (frames.isNotEmpty()) tempList[i] = tempList[i].copy(frame = frames)
                    if (deco.isNotEmpty()) tempList[i] = tempList[i].copy(deco = deco)
                    // وسام الوكالة + الألقاب: تُضاف إلى زينة المايك
                    val badges = udata.child("agentBadge").value?.toString() ?: ""
                    val promos = udata.child("promos").value?.toString() ?: ""
                    // Example: agentBadge "A" with promos "B||C" gives "A B C", appended after any
                    // existing deco.
                    val bagLbl = (listOf(badges) + promos.split("|"))
                        .filter { it.isNotBlank() }.joinToString(" ")
                    if (bagLbl.isNotBlank()) {
                        val cur = tempList[i].deco
                        tempList[i] = tempList[i].copy(deco = if (cur.isNotBlank()) "$cur $bagLbl" else bagLbl)
                    }

                    // A result from an older build is dropped when micGen has moved on, since a
                    // newer snapshot will publish its own list.
                    if (pending.decrementAndGet() == 0 && gen == micGen) decorateCp(adapter, tempList, cpLoveArr, cpFriendArr)
                }
                .addOnFailureListener {
                    if (pending.decrementAndGet() == 0 && gen == micGen) decorateCp(adapter, tempList, cpLoveArr, cpFriendArr)
                }
        }
        // With no occupied seats no callback will ever publish, so the list goes out at once.
        if (pending.get() == 0) decorateCp(adapter, tempList, cpLoveArr, cpFriendArr)
    }

    /**
     * Gives a seat a partner badge only when the partner's displayId is also seated in this list;
     * the love partner wins over the friend partner. Example: if seat 0's cpPartner equals seat
     * 3's displayId, seat 0 gets 💕, while seat 3 gets one only through its own cpPartner or
     * friendPartner.
     */
    private fun decorateCp(
        adapter: MicAdapter,
        tempList: ArrayList<MicModel>,
        cpLoveArr: Array<String>,
        cpFriendArr: Array<String>
    ) {
        for (i in tempList.indices) {
            val sUserId = tempList[i].displayId
            if (sUserId.isNotEmpty()) {
                val love   = cpLoveArr.getOrElse(i) { "" }
                val friend = cpFriendArr.getOrElse(i) { "" }
                // ترتيب الأولوية: 💕 أولاً، ثم 🤝
                when {
                    love.isNotEmpty()   && tempList.any { it.displayId == love }   -> tempList[i] = tempList[i].copy(cpBadge = "💕")
                    friend.isNotEmpty() && tempList.any { it.displayId == friend } -> tempList[i] = tempList[i].copy(cpBadge = "🤝")
                }
            }
        }
        // The adapter gets a new ArrayList copy rather than tempList itself.
        adapter.updateData(ArrayList(tempList))
    }

}
