package com.valmerix.app

import com.valmerix.rvdb.DataSnapshot
import com.valmerix.rvdb.DatabaseError
import com.valmerix.rvdb.DatabaseReference
import com.valmerix.rvdb.MutableData
import com.valmerix.rvdb.RvDatabase
import com.valmerix.rvdb.Transaction

/**
 * 🔴 CpManager — منطق الارتباط: سي بي (حب) + سي بي (صداقة).
 *
 * ▸ كل علاقة = شخصان فقط.
 * ▸ لكل مستخدم نوعان مستقلان:
 *     - users/{uid}/cpPartner   = شريك الحب  (+ cpSince)
 *     - users/{uid}/friendPartner = شريك الصداقة (+ friendSince)
 * ▸ الإرسال: يخصم 80,000 من محفظة المرسل **الآن**، ويُرجَع المبلغ
 *   إذا رفض الطرف أو تعذّر القبول.
 * ▸ القبول = إقران متناظر: كلا الطرفين يُكتبان معاً.
 */
object CpManager {

    private val db = RvDatabase.getInstance().reference
    private val database = RvDatabase.getInstance()
    const val CP_COST = 80_000L

    // ───────── محفظة: دفع / استرجاع ─────────

    /** يخصم المبلغ من ذهب uid بشكل ذرّي. يرجّع true إذا الرصيد كافٍ. */
    private fun payCoins(uid: String, amount: Long, cb: (Boolean) -> Unit) {
        db.child("users").child(uid).child("coins").runTransaction(object : Transaction.Handler {
            override fun doTransaction(data: MutableData): Transaction.Result {
                val cur = data.getValue(Long::class.java) ?: return Transaction.abort()
                if (cur < amount) return Transaction.abort()
                data.value = cur - amount
                return Transaction.success(data)
            }
            override fun onComplete(e: DatabaseError?, committed: Boolean, o: DataSnapshot?) = cb(committed)
        })
    }

    /** يُضيف المبلغ لرصيد uid (استرجاع). */
    private fun refundCoins(uid: String, amount: Long, cb: (Boolean) -> Unit = {}) {
        db.child("users").child(uid).child("coins").runTransaction(object : Transaction.Handler {
            override fun doTransaction(data: MutableData): Transaction.Result {
                val cur = data.getValue(Long::class.java) ?: 0L
                data.value = cur + amount
                return Transaction.success(data)
            }
            override fun onComplete(e: DatabaseError?, committed: Boolean, o: DataSnapshot?) = cb(e == null)
        })
    }

    // ───────── إرسال طلب ─────────

    /**
     * يرسل طلب ارتباط. type = "love" (حب) أو "friend" (صداقة).
     * يخصم المبلغ الآن.
     */
    fun sendRequest(fromUid: String, toDisplayId: String, type: String, onResult: (String) -> Unit = {}) {
        if (fromUid.isEmpty() || toDisplayId.isEmpty()) { onResult("بيانات غير مكتملة"); return }
        if (type != "love" && type != "friend") { onResult("نوع سي بي غير معروف"); return }

        // 1) نقرأ displayId المرسل — ما يصير يرسل لنفسه
        db.child("users").child(fromUid).child("displayId").get().addOnSuccessListener { s ->
            val myDid = s.getValue(String::class.java).orEmpty()
            if (myDid == toDisplayId) { onResult("مش ممكن تسوي قران مع نفسك 😅"); return@addOnSuccessListener }

            // 2) نحدد uid المستقبل ثم نخصم ونكتب الطلب
            UserResolver.findUidByDisplayId(db, toDisplayId) { toUid ->
                if (toUid == null) { onResult("المستخدم غير موجود"); return@findUidByDisplayId }
                debitThenWrite(fromUid, toUid, myDid, type, onResult)
            }
        }.addOnFailureListener { onResult("خطأ بالشبكة") }
    }

    private fun debitThenWrite(fromUid: String, toUid: String, fromDisplayId: String, type: String, onResult: (String) -> Unit) {
        payCoins(fromUid, CP_COST) { okPay ->
            if (!okPay) { onResult("لازم عندك $CP_COST عملة على الأقل"); return@payCoins }
            // كتابة الطلب في صندوق المستقبل
            writeRequest(toUid, fromDisplayId, type, onResult)
        }
    }

    /** يتحقق أن الطرفين من جنسين مختلفين. النتيجة عبر callback. */
    private fun checkGenders(aUid: String, bUid: String, onChecked: (Boolean) -> Unit) {
        var gA = ""; var gB = ""
        db.child("users").child(aUid).child("gender").get().addOnSuccessListener { gs ->
            gA = gs.getValue(String::class.java).orEmpty()
            db.child("users").child(bUid).child("gender").get().addOnSuccessListener { gb ->
                gB = gb.getValue(String::class.java).orEmpty()
                onChecked(gA != gB)
            }.addOnFailureListener { onChecked(false) }
        }.addOnFailureListener { onChecked(false) }
    }

    /** يكتب الطلب في صندوق المستقبل. يُستدعى بعد نجاح الخصم. */
    private fun writeRequest(toUid: String, fromDisplayId: String, type: String, onResult: (String) -> Unit) {
        val key = db.child("users").child(toUid).child("cpRequests").push().key
        if (key == null) { onResult("تعذر الإرسال"); return }
        db.child("users").child(toUid).child("cpRequests").child(key).setValue(
            mapOf("from" to fromDisplayId, "type" to type, "at" to System.currentTimeMillis())
        ).addOnSuccessListener { onResult("تم إرسال الدعوة ✅") }
         .addOnFailureListener { onResult("تعذر الإرسال") }
    }

    // ───────── قبول / رفض ─────────

    /**
     * يقبل طلباً وارداً.
     *  1) يبحث عن uid المرسل.
     *  2) يكتب الشريك **للطرفين معاً** (إقران) ثم يحذف الطلب.
     *  3) إن فشلت الكتابة يسترجع سعر الدعوة للمرسل.
     */
    fun acceptRequest(
        toUid: String,
        toDisplayId: String,
        fromDisplayId: String,
        reqKey: String,
        type: String,
        cb: (ok: Boolean, msg: String) -> Unit = { _, _ -> }
    ) {
        if (fromDisplayId.isEmpty() || reqKey.isEmpty()) { cb(false, "بيانات غير مكتملة"); return }

        // ① ابحث عن مرسل الدعوة
        UserResolver.findUidByDisplayId(db, fromDisplayId) { fromUid ->
            if (fromUid == null) { cb(false, "المرسل لم يعد موجوداً"); return@findUidByDisplayId }

            val refBoth = mapOf(
                "users/$toUid/${fieldOf(type)}"   to fromDisplayId,
                "users/$toUid/${sinceFieldOf(type)}" to System.currentTimeMillis(),
                "users/$fromUid/${fieldOf(type)}" to toDisplayId,
                "users/$fromUid/${sinceFieldOf(type)}" to System.currentTimeMillis()
            )
            val removeReq = mapOf("users/$toUid/cpRequests/$reqKey" to null)

            // ② إقران متناظر ذرّي
            db.updateChildren(refBoth).addOnSuccessListener {
                db.updateChildren(removeReq).addOnSuccessListener { cb(true, "تم القران 💖") }
            }.addOnFailureListener {
                // ③ استرجاع سعر الدعوة عند فشل القبول
                refundCoins(fromUid, CP_COST)
                cb(false, "فشل القران — استرجعنا $CP_COST")
            }
        }
    }

    /** يرفض الطلب ويُرجع السعر للمرسل. */
    fun rejectRequest(toUid: String, reqKey: String) {
        if (toUid.isEmpty() || reqKey.isEmpty()) return
        val r = db.child("users").child(toUid).child("cpRequests").child(reqKey)
        r.get().addOnSuccessListener { snap ->
            val fromDisplayId = snap.child("from").getValue(String::class.java).orEmpty()
            r.removeValue()
            if (fromDisplayId.isNotEmpty()) {
                UserResolver.findUidByDisplayId(db, fromDisplayId) { fromUid -> if (fromUid != null) refundCoins(fromUid, CP_COST) }
            }
        }.addOnFailureListener { r.removeValue() }
    }

    // ───────── إنهاء ─────────

    /** يفك العلاقة من الطرفين. */
    fun breakCp(myUid: String, type: String, onDone: (String) -> Unit = {}) {
        val field = if (type == "love") "cpPartner" else "friendPartner"
        if (field.isEmpty()) { onDone("ما عندك سي بي"); return }

        db.child("users").child(myUid).child(field).get().addOnSuccessListener { s ->
            val partnerDid = s.getValue(String::class.java).orEmpty()
            if (partnerDid.isEmpty()) { onDone("ما عندك سي بي"); return@addOnSuccessListener }

            // نفك طرفَي العلاقة:
            db.child("users").child(myUid).child(field).removeValue()
            db.child("users").child(myUid).child("${if (type == "love") "cpSince" else "friendSince"}").removeValue()
            UserResolver.findUidByDisplayId(db, partnerDid) { partnerUid ->
                if (partnerUid != null) {
                    db.child("users").child(partnerUid).child(field).removeValue()
                    db.child("users").child(partnerUid).child("${if (type == "love") "cpSince" else "friendSince"}").removeValue()
                }
                onDone("تم فك السي بي")
            }
        }.addOnFailureListener { onDone("خطأ بالشبكة") }
    }

    // ───────── UI helpers (قراءة) ─────────

    // اسم الحقل على حساب uid للشريك حسب النوع  ("love" → cpPartner ، "friend" → friendPartner)
    fun fieldOf(type: String) = if (type == "love") "cpPartner" else "friendPartner"
    fun sinceFieldOf(type: String) = if (type == "love") "cpSince" else "friendSince"

    /** يحمّل الشريكين (حب + صداقة). callback بـ (حب, صداقة). */
    fun loadPartners(uid: String, onLoaded: (String, String) -> Unit) {
        if (uid.isEmpty()) { onLoaded("", ""); return }
        db.child("users").child(uid).get().addOnSuccessListener { s ->
            onLoaded(
                s.child("cpPartner").getValue(String::class.java).orEmpty(),
                s.child("friendPartner").getValue(String::class.java).orEmpty()
            )
        }.addOnFailureListener { onLoaded("", "") }
    }

    /** يرسل هدية "سي بي" للغرفة مع رسالة في شات الغرفة. */
    fun sendCpGift(roomId: String, senderDisplayId: String, targetSeatIndex: Int) {
        if (roomId.isEmpty() || senderDisplayId.isEmpty()) return
        val senderName = senderDisplayId.ifEmpty { "عضو" }

        val db = database

        // ★ الهدية — تكتب تحت rooms/{roomId}/gifts.
        val giftData = mapOf(
            "sender" to senderDisplayId,
            "senderName" to senderName,
            "name" to "هدية سي بي",
            "image" to "",
            "sound" to "",
            "effect" to "heart",
            "price" to 0,
            "quantity" to 1,
            "totalCost" to 0,
            "targetType" to "cp",
            "timestamp" to System.currentTimeMillis()
        )
        db.getReference("rooms").child(roomId).child("gifts").push().setValue(giftData)

        // رسالة في شات الغرفة
        val chatMessage = "💌 أرسل هدية سي بي مميزة 💕"
        db.getReference("rooms").child(roomId).child("chat").push().setValue(mapOf(
            "sender" to senderDisplayId,
            "senderName" to senderName,
            "text" to chatMessage,
            "timestamp" to System.currentTimeMillis()
        ))
    }

    /**
     * إشعار دخول الشريك:
     * يكتب رسالة في شات الغرفة عند دخول الشريك.
     */
    fun sendCpEntry(roomId: String, partnerDisplayId: String, name: String) {
        if (roomId.isEmpty() || partnerDisplayId.isEmpty()) return
        val db = database
        val msgText = "💕 حبيبك/حبيبتك $name دخّل وياك 💕"
        db.getReference("rooms").child(roomId).child("chat").push().setValue(mapOf(
            "sender" to partnerDisplayId,
            "senderName" to partnerDisplayId,
            "text" to msgText,
            "timestamp" to System.currentTimeMillis()
        ))
    }


    /** يولّد مفتاحاً ثابتاً لأي ثنائي (مرتّباً). */
    fun pairKey(uidA: String, uidB: String): String =
        if (uidA <= uidB) "${uidA}_$uidB" else "${uidB}_$uidA"

    // مستوى سي بي يزيد كل 100,000 دعم: المستوى = (الدعم ÷ 100,000) + 1.
    const val CP_LEVEL_STEP = 100_000L
    fun cpLevelFor(support: Long): Int = ((support / CP_LEVEL_STEP).toInt() + 1)
    fun cpProgressFor(support: Long): Float = (support % CP_LEVEL_STEP).toFloat() / CP_LEVEL_STEP.toFloat()

    /**
     * يضيف مبلغ الدعم لرصيد الثنائي في cpPairs/{key}/totalSupport، ويطعمه لمستوى السي بي.
     */
    fun addCpSupport(
        roomId: String,
        senderUid: String,
        targetDisplayId: String,
        amount: Long,
        onLevelUp: (Int) -> Unit = {}
    ) {
        if (senderUid.isEmpty() || targetDisplayId.isEmpty() || amount <= 0L) return

        // ① حدد نوع علاقة المرسل بالهدف (حب أو صداقة).
        db.child("users").child(senderUid).get().addOnSuccessListener { me ->
            val myLovePartner = me.child("cpPartner").getValue(String::class.java).orEmpty()
            val myFriendPartner = me.child("friendPartner").getValue(String::class.java).orEmpty()
            val type = when {
                myLovePartner == targetDisplayId -> "love"
                myFriendPartner == targetDisplayId -> "friend"
                else -> return@addOnSuccessListener   // ما بينهم ارتباط
            }

            // ② المفتاح الفريد للثنائي — من uid الطرفين.
            UserResolver.findUidByDisplayId(db, targetDisplayId) { targetUid ->
                if (targetUid == null) return@findUidByDisplayId
                val pairKey = pairKey(senderUid, targetUid)
                val pairRef = db.child("cpPairs").child(pairKey)
                // ③ نضيف المبلغ للدعم الكلي، والمستوى يُحسب دوماً منه
                pairRef.child("totalSupport").runTransaction(object : Transaction.Handler {
                    override fun doTransaction(data: MutableData): Transaction.Result {
                        val cur = data.getValue(Long::class.java) ?: 0L
                        data.value = cur + amount
                        return Transaction.success(data)
                    }

                    override fun onComplete(err: DatabaseError?, committed: Boolean, after: DataSnapshot?) {
                        if (!committed) return
                        val newSupport = after?.getValue(Long::class.java) ?: 0L
                        applyCpLevel(pairRef, type, roomId, newSupport, onLevelUp)
                    }
                })
            }
        }
    }

    // يرفع مستوى السي بي في cpPairs/{key}/level، وعند الترقية يحدّث الغرفة ويبلّغ onLevelUp.
    private fun applyCpLevel(pairRef: DatabaseReference, type: String, roomId: String, newSupport: Long, onLevelUp: (Int) -> Unit) {
        val newLevel = cpLevelFor(newSupport)
        pairRef.child("level").runTransaction(object : Transaction.Handler {
            override fun doTransaction(data: MutableData): Transaction.Result {
                val cur = data.getValue(Int::class.java) ?: 0
                if (newLevel <= cur) return Transaction.abort()
                data.value = newLevel
                return Transaction.success(data)
            }
            override fun onComplete(e: DatabaseError?, committed: Boolean, after: DataSnapshot?) {
                if (!committed) return
                val reached = after?.getValue(Int::class.java) ?: newLevel

                db.child("rooms").child(roomId).updateChildren(mapOf(
                    "activeCpType" to type, "activeCpLevel" to reached
                ))
                onLevelUp(reached)
            }
        })
    }

    /** يحمّل مستوى سي بي الحالي. callback فقط لو عندك شريك. */
    fun loadCpLevel(myUid: String, onLoaded: (support: Long, level: Int) -> Unit) {
        if (myUid.isEmpty()) { onLoaded(0L, 1); return }
        db.child("users").child(myUid).get().addOnSuccessListener { me ->
            val partnerDid = me.child("cpPartner").getValue(String::class.java).orEmpty()
                .ifEmpty { me.child("friendPartner").getValue(String::class.java).orEmpty() }
            if (partnerDid.isEmpty()) return@addOnSuccessListener

            UserResolver.findUidByDisplayId(db, partnerDid) { partnerUid ->
                if (partnerUid == null) { onLoaded(0L, 1); return@findUidByDisplayId }

                val pairKey = pairKey(myUid, partnerUid)
                db.child("cpPairs").child(pairKey).get().addOnSuccessListener { ps ->
                    val total = ps.child("totalSupport").getValue(Long::class.java) ?: 0L
                    val lvl = ps.child("level").getValue(Int::class.java) ?: cpLevelFor(total)
                    onLoaded(total, lvl)
                }.addOnFailureListener { onLoaded(0L, 1) }
            }
        }.addOnFailureListener { onLoaded(0L, 1) }
    }

    // ── لقطة وحدة تكفي للحب والصداقة: الاسم/الصورة/ID + مدّة كل نوع ──
    data class CpRelation(
        val type: String,                 // "love" | "friend"
        val partnerDisplayId: String,
        val partnerUid: String = "",
        val partnerName: String = "",
        val partnerImage: String = "",
        val since: Long = 0L
    )

    data class CpRelationsResult(
        val relations: List<CpRelation> = emptyList(),
        val myName: String = "",
        val myImage: String = "",
        val myDisplayId: String = ""
    )

    fun durationLabel(since: Long): String {
        if (since <= 0) return ""
        val ms = System.currentTimeMillis() - since
        if (ms < 60_000) return "شوي"
        val mins = ms / 60_000
        if (mins < 60) return "$mins ${L10n.t("دقيقة")}"
        val hrs = mins / 60
        if (hrs < 24) return "$hrs ${L10n.t("ساعة")}"
        val days = hrs / 24
        if (days < 30) return "$days ${L10n.t("يوم")}"
        if (days < 365) return "${days / 30} ${L10n.t("شهر")}"
        val yrs = days / 365
        return if (yrs <= 1) "${L10n.t("سنة")}" else "$yrs ${L10n.t("سنة")}"
    }

    fun daysSince(since: Long): Long {
        if (since <= 0) return 0
        return (System.currentTimeMillis() - since) / 86_400_000L
    }

    // المحطات اللي تُحسب عليها نسبة التقدم (بالأيام) ل "المستوى القادم"
    val CP_MILESTONES = longArrayOf(7, 30, 100, 365, 1000, 3650)
    fun nextMilestone(since: Long): Pair<Long, Float> {
        val d = daysSince(since)
        var prev = 0L
        for (m in CP_MILESTONES) {
            if (d < m) {
                if (d > 0) for (x in CP_MILESTONES) if (x < m && x > prev) prev = x
                val span = m - prev
                val p = if (span <= 0) 1f else ((d - prev).toFloat() / span.toFloat()).coerceIn(0f, 1f)
                return m to p
            }
        }
        return CP_MILESTONES.last() to 1f
    }

    /** نسخة خفيفة — ترجع قائمة العلاقات فقط من loadCpRelations. */
    fun loadRelationInfos(myUid: String, onLoaded: (List<CpRelation>) -> Unit) {
        loadCpRelations(myUid) { onLoaded(it.relations) }
    }

    /** يجلب كل علاقات CP من لقطة وحدة مع الاسم والصورة والمدّة + يرجع كمان myName/myImage. */
    fun loadCpRelations(myUid: String, onLoaded: (CpRelationsResult) -> Unit) {
        if (myUid.isEmpty()) { onLoaded(CpRelationsResult()); return }
        db.child("users").child(myUid).get().addOnSuccessListener { s ->
            val myName = s.child("name").getValue(String::class.java).orEmpty()
            val myImage = s.child("profileImageURL").getValue(String::class.java).orEmpty()
            val myDisplayId = s.child("displayId").getValue(String::class.java).orEmpty()
            val defs = listOf(
                "love" to Pair("cpPartner", "cpSince"),
                "friend" to Pair("friendPartner", "friendSince")
            )
            val rels = defs.mapNotNull { (type, keys) ->
                val (partnerKey, sinceKey) = keys
                val did = s.child(partnerKey).getValue(String::class.java).orEmpty()
                if (did.isEmpty()) null
                else CpRelation(
                    type = type,
                    partnerDisplayId = did,
                    partnerName = s.child("cpInfo").child(did).child("name").getValue(String::class.java)
                        .orEmpty().ifEmpty { "عضو" },
                    partnerImage = s.child("cpInfo").child(did).child("image").getValue(String::class.java)
                        .orEmpty(),
                    partnerUid = s.child("cpInfo").child(did).child("uid").getValue(String::class.java)
                        .orEmpty(),
                    since = s.child(sinceKey).getValue(Long::class.java) ?: 0L
                )
            }
            onLoaded(CpRelationsResult(rels, myName, myImage, myDisplayId))
        }.addOnFailureListener { onLoaded(CpRelationsResult()) }
    }

}
