package com.valmerix.app

import com.valmerix.rvdb.DatabaseReference
import com.valmerix.rvdb.RvDatabase
import kotlin.jvm.internal.Ref

/**
 * 🔴 CpManager — منطق الارتباط: سي بي (حب) + سي بي (صداقة).
 *
 * ▸ كل علاقة = شخصان فقط.
 * ▸ لكل مستخدم نوعان مستقلان:
 *     - users/{uid}/cpPartner   = شريك الحب  (+ cpSince)
 *     - users/{uid}/friendPartner = شريك الصداقة (+ friendSince)
 * ▸ الإرسال: يخصم 80,000 من محفظة المرسل **الآن**، ويُرجَع المبلغ
 *   إذا رفض الطرف.
 * ▸ القبول = إقران متناظر: كلا الطرفين يُكتبان معاً.
 */
object CpManager {
    init {
        L10n.register(mapOf(
            "بيانات غير مكتملة" to "Incomplete data",
            "نوع سي بي غير معروف" to "Unknown CP type",
            "مستخدم غير موجود" to "User not found",
            "لا يمكن الإرسال لنفسك" to "You can't send it to yourself",
            "ما لقينا هذا الإيدي 🙁" to "We couldn't find this ID 🙁",
            "علاقة الحب لازم تكون بين شب وبنت — حدّد الجنس من البروفايل" to
                "A love CP must be between a man and a woman — set your gender in the profile",
            "ما يكفيك كوينز 🪙 — السي بي بـ 80,000" to "Not enough coins 🪙 — a CP costs 80,000",
            "تعذر الإرسال" to "Couldn't send",
            "تعذر إنشاء السي بي" to "Couldn't create the CP",
            "ما عندك سي بي" to "You have no CP",
            "فشل فك الارتباط" to "Couldn't break the CP",
            "فككت السي بي 💔" to "You broke the CP 💔",
            "❤️ طلب سي بي حب" to "❤️ Love CP request",
            "🤝 طلب سي بي صداقة" to "🤝 Friendship CP request",
            "%1\$s بيسرحلك طلب سي بي حب 💕\nهل بتقبل علاقة الحب؟ (إذا رفضت يرجعله الثمن)" to
                "%1\$s sends you a love CP request 💕\nDo you accept? (If you refuse, the price goes back)",
            "%1\$s بيسرحلك طلب سي بي صداقة 🤝\nهل بتقبل الصداقة؟ (إذا رفضت يرجعله الثمن)" to
                "%1\$s sends you a friendship CP request 🤝\nDo you accept? (If you refuse, the price goes back)",
            "💕 بقبل" to "💕 Accept", "🤝 بقبل" to "🤝 Accept", "رفض" to "Reject",
            "تم قبول السي بي مع %1\$s 💞" to "CP with %1\$s accepted 💞",
            "💕 أرسلت طلب سي بي لـ %1\$s — خُصمت 80,000 🪙 منك، ترجعلك إذا رفض" to
                "💕 CP request sent to %1\$s — 80,000 🪙 deducted; refunded if refused",
            "🤝 أرسلت طلب سي بي صداقة لـ %1\$s — خُصمت 80,000 🪙 منك، ترجعلك إذا رفض" to
                "🤝 Friendship CP request sent to %1\$s — 80,000 🪙 deducted; refunded if refused",
            "💕 حبيبك/حبيبتك" to "💕 Your love",
            "سي بي حب" to "Love CP", "سي بي صداقة" to "Friendship CP",
            "معاً منذ %1\$s" to "Together for %1\$s", "المستوى %1\$d" to "Level %1\$d",
            "المحطة القادمة: %1\$d يوم" to "Next milestone: %1\$d days",
            "دقيقة" to "min", "ساعة" to "h", "يوم" to "days", "شهر" to "months", "سنة" to "years"
        ))
    }

    internal val db = RvDatabase.getInstance().reference
    internal val database = RvDatabase.getInstance()
    const val CP_COST = 80_000L

    // ───────── محفظة: دفع / استرجاع ─────────

    /** يخصم المبلغ من ذهب uid بشكل ذرّي. يرجّع true إذا الرصيد كافٍ. */
    internal fun payCoins(uid: String, amount: Long, cb: (Boolean) -> Unit) {
        db.child("users").child(uid).child("coins").runTransaction(PayCoinsTransactionHandler(amount, cb))
    }

    /** يُضيف المبلغ لرصيد uid (استرجاع). */
    internal fun refundCoins(uid: String, amount: Long, cb: (Boolean) -> Unit = RefundCoinsCallback) {
        db.child("users").child(uid).child("coins").runTransaction(RefundCoinsTransactionHandler(amount, cb))
    }

    // ───────── إرسال طلب ─────────

    /**
     * يرسل طلب ارتباط. type = "love" (حب) أو "friend" (صداقة).
     * يخصم المبلغ الآن.
     */
    fun sendRequest(fromUid: String, toDisplayId: String, type: String, onResult: (String) -> Unit = CpSendRequestIgnore) {
        if (fromUid.isEmpty() || toDisplayId.isEmpty()) { onResult("بيانات غير مكتملة"); return }
        if (type != "love" && type != "friend") { onResult("نوع سي بي غير معروف"); return }

        // 1) نقرأ displayId المرسل — ما يصير يرسل لنفسه
        // 2) نحدد uid المستقبل (والجنسين للحب) ثم نخصم ونكتب الطلب
        db.child("users").child(fromUid).child("displayId").get()
            .addOnSuccessListener(CpSendRequestResolve(onResult, toDisplayId, fromUid, type))
            .addOnFailureListener(CpSendRequestError(onResult))
    }

    internal fun debitThenWrite(fromUid: String, toUid: String, fromDisplayId: String, type: String, onResult: (String) -> Unit) {
        // كتابة الطلب في صندوق المستقبل بعد نجاح الخصم
        payCoins(fromUid, CP_COST, DebitThenWriteHandler(onResult, toUid, fromDisplayId, type))
    }

    /** يتحقق أن الطرفين من جنسين مختلفين. النتيجة عبر callback. */
    internal fun checkGenders(aUid: String, bUid: String, onChecked: (Boolean) -> Unit) {
        val gA = Ref.ObjectRef<String>(); val gB = Ref.ObjectRef<String>()
        db.child("users").child(aUid).child("gender").get()
            .addOnSuccessListener(CheckGendersASnapshot(gA, bUid, gB, onChecked))
            .addOnFailureListener(CheckGendersLookupFailure(onChecked))
    }

    /** يكتب الطلب في صندوق المستقبل. يُستدعى بعد نجاح الخصم. */
    internal fun writeRequest(toUid: String, fromDisplayId: String, type: String, onResult: (String) -> Unit) {
        val key = db.child("users").child(toUid).child("cpRequests").push().key
        if (key == null) { onResult("تعذر الإرسال"); return }
        db.child("users").child(toUid).child("cpRequests").child(key).setValue(
            mapOf("from" to fromDisplayId, "type" to type, "at" to System.currentTimeMillis())
        ).addOnSuccessListener(CpWriteRequestOk(onResult))
         .addOnFailureListener(CpWriteRequestError(onResult))
    }

    // ───────── قبول / رفض ─────────

    /**
     * يقبل طلباً وارداً.
     *  1) يبحث عن uid المرسل.
     *  2) يكتب الشريك **للطرفين معاً** (إقران) ثم يحذف الطلب.
     *  3) إن فشلت الكتابة يبقى الطلب، ورفضه يُرجع السعر للمرسل.
     */
    fun acceptRequest(
        toUid: String,
        toDisplayId: String,
        fromDisplayId: String,
        reqKey: String,
        type: String,
        cb: (ok: Boolean, msg: String) -> Unit = AcceptRequestNoOpCallback
    ) {
        if (fromDisplayId.isEmpty() || reqKey.isEmpty()) { cb(false, "بيانات غير مكتملة"); return }

        // ① ابحث عن مرسل الدعوة ② إقران متناظر ذرّي ثم حذف الطلب
        UserResolver.findUidByDisplayId(db, fromDisplayId, AcceptRequestLookup(cb, type, toDisplayId, toUid, fromDisplayId, reqKey))
    }

    /** يرفض الطلب ويُرجع السعر للمرسل. */
    fun rejectRequest(toUid: String, reqKey: String) {
        if (toUid.isEmpty() || reqKey.isEmpty()) return
        val r = db.child("users").child(toUid).child("cpRequests").child(reqKey)
        r.get().addOnSuccessListener(RejectRequestSnapshotCallback(r, toUid))
            .addOnFailureListener(RejectRequestErrorCallback(r))
    }

    // ───────── إنهاء ─────────

    /** يفك العلاقة من الطرفين. */
    fun breakCp(myUid: String, type: String, onDone: (String) -> Unit = BreakCpNoOp) {
        val field = if (type == "love") "cpPartner" else "friendPartner"
        if (field.isEmpty()) { onDone("ما عندك سي بي"); return }

        // نفك طرفَي العلاقة:
        db.child("users").child(myUid).child(field).get()
            .addOnSuccessListener(BreakCpSnapshotHandler(myUid, field, type, onDone))
            .addOnFailureListener(BreakCpFailure(onDone))
    }

    // ───────── UI helpers (قراءة) ─────────

    // اسم الحقل على حساب uid للشريك حسب النوع  ("love" → cpPartner ، "friend" → friendPartner)
    fun fieldOf(type: String) = if (type == "love") "cpPartner" else "friendPartner"
    fun sinceFieldOf(type: String) = if (type == "love") "cpSince" else "friendSince"

    /** يحمّل الشريكين (حب + صداقة). callback بـ (حب, صداقة). */
    fun loadPartners(uid: String, onLoaded: (String, String) -> Unit) {
        if (uid.isEmpty()) { onLoaded("", ""); return }
        db.child("users").child(uid).get()
            .addOnSuccessListener(PartnersSnapshotCallback(onLoaded))
            .addOnFailureListener(PartnersErrorCallback(onLoaded))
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
        onLevelUp: (Int) -> Unit = AddCpSupportNoOp
    ) {
        if (senderUid.isEmpty() || targetDisplayId.isEmpty() || amount <= 0L) return

        // ① حدد نوع علاقة المرسل بالهدف (حب أو صداقة).
        // ② المفتاح الفريد للثنائي — من uid الطرفين.
        // ③ نضيف المبلغ للدعم الكلي، والمستوى يُحسب دوماً منه
        db.child("users").child(senderUid).get()
            .addOnSuccessListener(CpSupportSnapshotHandler(targetDisplayId, senderUid, amount, roomId, onLevelUp))
    }

    // يرفع مستوى السي بي في cpPairs/{key}/level، وعند الترقية يعلن في شات الغرفة ويبلّغ onLevelUp.
    internal fun applyCpLevel(pairRef: DatabaseReference, type: String, roomId: String, newSupport: Long, onLevelUp: (Int) -> Unit) {
        pairRef.child("level").runTransaction(CpLevelUpTransaction(cpLevelFor(newSupport), pairRef, type, roomId, onLevelUp))
    }

    /** يحمّل مستوى سي بي الحالي (دعم 0 ومستوى 1 لو ما عندك شريك). */
    fun loadCpLevel(myUid: String, onLoaded: (support: Long, level: Int) -> Unit) {
        if (myUid.isEmpty()) { onLoaded(0L, 1); return }
        db.child("users").child(myUid).get()
            .addOnSuccessListener(CpPartnerLevelCallback(onLoaded, myUid))
            .addOnFailureListener(CpLevelErrorCallback(onLoaded))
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
        loadCpRelations(myUid, RelationInfosCallback(onLoaded))
    }

    /** يجلب كل علاقات CP من لقطة وحدة مع الاسم والصورة والمدّة + يرجع كمان myName/myImage. */
    fun loadCpRelations(myUid: String, onLoaded: (CpRelationsResult) -> Unit) {
        if (myUid.isEmpty()) { onLoaded(CpRelationsResult()); return }
        db.child("users").child(myUid).get()
            .addOnSuccessListener(CpRelationsSnapshotCallback(myUid, onLoaded))
            .addOnFailureListener(CpRelationsErrorCallback(onLoaded))
    }

}
