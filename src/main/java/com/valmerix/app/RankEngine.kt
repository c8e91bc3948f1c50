/*
 * Tracks each agency's diamond income per calendar month, turns every full MILESTONE_DIAMONDS of
 * it into milestones, and pays a per-milestone commission in cents to the agency opener and
 * sometimes to a superior. trackIncomeForAgencyMember filters users and calls trackAgencyIncome.
 * That method's transaction stores the new milestones in pendingAward, and its completion callback
 * passes them to awardMilestones. awardMilestones picks a rate by the opener's rank, sometimes
 * after lookups through creditAdminResolvingSuper, and always ends in credit. submitRankWithdraw
 * reads the balance that credit built up, pushes a withdraw request, and then zeroes the balance
 * only if it has not changed since it was read.
 */
package com.valmerix.app

import com.valmerix.rvdb.DataSnapshot
import com.valmerix.rvdb.DatabaseError
import com.valmerix.rvdb.MutableData
import com.valmerix.rvdb.RvDatabase
import com.valmerix.rvdb.ServerValue
import com.valmerix.rvdb.Transaction
import java.util.Calendar

/**
 * RankEngine — عمولات الرتب (سوبر أدمن / أدمن / مالك)
 * ─────────────────────────────────────────────────────────────────────────────
 *  ◈ يُتتبَّع دخل كل وكالة شهرياً في agencyStats/{agentId}، وكل 2,500,000 ماسة
 *    = ميلستون واحد تُوزَّع عمولته على الرتبة صاحبة الوكالة.
 *  ◈ بداية كل شهر ميلادي يبدأ عداد agencyStats من جديد.
 *
 *  البنية المخزنة:
 *    /agencyStats/{agentId}     = { totalIncome, paidMilestones, pendingAward, month, updatedAt }
 *    /commissions/{uid}         = { cents, milestones, agencies/{agentId}/... }
 *    /withdrawRequests/{reqId}  = طلبات سحب (type: "rankCommission")
 */
object RankEngine {

    /**
     * Ranks are compared as exact, case-sensitive strings against the rank and role fields of
     * stored records.
     */
    const val RANK_SUPER_ADMIN = "superAdmin"
    const val RANK_ADMIN = "admin"
    const val RANK_MODERATOR = "moderator"
    const val RANK_HOST = "host"
    const val RANK_AGENT = "agent"
    const val RANK_OWNER = "owner"

    /** الحد الأدنى لسحب عمولة الرتب بالسنت. */
    const val MIN_WITHDRAW_CENTS = 500L
    /**
     * Milestones come from integer division, so the remainder carries no value: 7,600,000 diamonds
     * in a month gives 3 milestones.
     */
    const val MILESTONE_DIAMONDS = 2_500_000L   // ماسات لكل ميلستون
    /**
     * An admin opener earns 150 cents per milestone, and a resolved superior gets 300 more, so 3
     * milestones pay the admin 450 cents and the superior 900.
     */
    const val ADMIN_CENTS_PER_MILESTONE = 150L   // عمولة الأدمن لكل ميلستون
    const val SUPER_CENTS_PER_MILESTONE = 300L   // عمولة السوبر أدمن والمالك لكل ميلستون
    const val MAX_TEAM_SIZE = 10

    /** UID حساب المالك. */
    const val OWNER_UID = "OWNER_UID_PLACEHOLDER"

    /**
     * Every read and write in this object goes through this single root reference.
     */
    private val db = RvDatabase.getInstance().reference

    // ── الرتب والصلاحيات ─────────────────────────────────────────────────────
    fun rankOf(snap: DataSnapshot): String =
        snap.child("rank").value?.toString().orEmpty()

    /**
     * يسمح بفتح الوكالات للأدمن والسوبر أدمن والمالك (من rank أو role)،
     * أو لمن لديه canOpenAgency = true.
     */
    fun canOpenAgencies(snap: DataSnapshot): Boolean {
        // rankOf returns an empty string when rank is absent, and an empty string matches none of
        // the rank constants.
        val rank = rankOf(snap)
        val role = snap.child("role").value?.toString().orEmpty()
        if (rank == RANK_ADMIN || rank == RANK_SUPER_ADMIN || rank == RANK_OWNER ||
            role == RANK_ADMIN || role == RANK_SUPER_ADMIN || role == RANK_OWNER) {
            return true
        }
        // The flag passes only if its text is "true" in any letter case; a missing field or any
        // other value gives false.
        val flag = snap.child("canOpenAgency").value?.toString()
        return flag != null && flag.toBoolean()
    }

    /** السحب متاح يوم 1 و16 من الشهر فقط. */
    fun canWithdrawToday(now: Long = System.currentTimeMillis()): Boolean {
        // The day comes from the default time zone, so the withdraw days follow the device's local
        // date.
        val c = Calendar.getInstance()
        c.timeInMillis = now
        val day = c.get(Calendar.DAY_OF_MONTH)
        return day == 1 || day == 16
    }

    // ── أدوات تنسيق ──────────────────────────────────────────────────────────

    fun formatCents(cents: Long): String = WithdrawEngine.formatDollars(cents)

    /**
     * Any rank not listed here, host and agent included, gets an empty label.
     */
    fun rankLabel(rank: String) = when (rank) {
        RANK_OWNER       -> "👑 المالك"
        RANK_SUPER_ADMIN -> "👑 سوبر أدمن"
        RANK_ADMIN       -> "🛡️ أدمن"
        RANK_MODERATOR   -> "⭐ مشرف"
        else -> ""
    }

    /** مفتاح الشهر الحالي بصيغة yyyy-MM. */
    fun currentMonthKey(): String {
        val c = Calendar.getInstance()
        // Calendar.MONTH is zero-based, hence the +1: month index 0 becomes "01".
        return "%04d-%02d".format(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1)
    }

    // ── تتبع دخل الوكالة وكتابة ميلستونات معلقة ──────────────────────────────

    /**
     * يضيف [amount] إلى دخل وكالة [agentId] للشهر الحالي، ويحسب الميلستونات
     * الجديدة (كل [MILESTONE_DIAMONDS] ماسة = ميلستون) في pendingAward ثم يوزّع عمولتها.
     */
    fun trackAgencyIncome(agentId: String, amount: Long) {
        // An empty agency id or a non-positive amount returns before any database access.
        if (agentId.isEmpty() || amount <= 0) return
        val ref = db.child("agencyStats").child(agentId)
        ref.runTransaction(object : Transaction.Handler {
            // The handler may run again on fresh data if the write conflicts, so every value is
            // derived from current alone.
            override fun doTransaction(current: MutableData): Transaction.Result {
                // The month key is read inside the handler, so a retry that crosses into a new
                // month resets the counters.
                val month = currentMonthKey()
                val totalIncome = (current.child("totalIncome").value as? Number)?.toLong() ?: 0L
                val paid = (current.child("paidMilestones").value as? Number)?.toLong() ?: 0L
                val storedMonth = current.child("month").value?.toString()

                // بداية شهر جديد → تصفير عداد الشهر السابق كلّه فوراً
                val isNewMonth = storedMonth != month
                // Same month, stored total 2,400,000 with 0 paid, amount 200,000: total 2,600,000,
                // 1 milestone, paid 1, pending 1. A further 100,000 gives 2,700,000, still 1
                // milestone, so pending is 0.
                val newTotal = (if (isNewMonth) 0L else totalIncome) + amount
                val newPaid = if (isNewMonth) 0L else paid
                val newMilestones = newTotal / MILESTONE_DIAMONDS

                // paidMilestones لا ينقص، والمعلق هو الميلستونات الجديدة فقط
                current.child("totalIncome").value = newTotal
                // maxOf stops paidMilestones from falling below the count already recorded this
                // month.
                current.child("paidMilestones").value = maxOf(newMilestones, newPaid)
                // In a new month newPaid is 0, so every milestone reached by this single amount
                // becomes pending.
                current.child("pendingAward").value = maxOf(newMilestones - newPaid, 0L)
                current.child("month").value = month
                current.child("updatedAt").value = System.currentTimeMillis()
                return Transaction.success(current)
            }
            override fun onComplete(err: DatabaseError?, committed: Boolean, snap: DataSnapshot?) {
                // Nothing is awarded unless the transaction committed and a snapshot came back.
                if (!(committed && snap != null)) return
                val pending = (snap.child("pendingAward").value as? Number)?.toLong() ?: 0L
                // تصفير المعلق بعد قراءته — لا يُعطى نفس الميلستون مرتين
                db.child("agencyStats").child(agentId).child("pendingAward").setValue(0L)
                // The pending count is narrowed to Int because commission amounts are multiplied
                // by an Int count.
                if (pending > 0) awardMilestones(snap, pending.toInt())
            }
        })
    }

    /**
     * يوزّع عمولة [count] ميلستون حسب رتبة فاتح الوكالة: السوبر أدمن والمالك
     * يأخذان [SUPER_CENTS_PER_MILESTONE]، والأدمن [ADMIN_CENTS_PER_MILESTONE]
     * ويُضاف سوبره بـ [SUPER_CENTS_PER_MILESTONE].
     */
    private fun awardMilestones(snap: DataSnapshot, count: Int) {
        // The snapshot key is the agency id, and it keys the per-agency commission paths. The
        // opener fields below are read from the same agencyStats node, which trackAgencyIncome
        // never writes.
        val agencyId = snap.key ?: return
        val agentUid = snap.child("openedByUid").value?.toString().orEmpty()
        val rank = snap.child("openedByRank").value?.toString().orEmpty()
        val superUid = snap.child("superOfOpenerUid").value?.toString().orEmpty()
        val totalIncome = (snap.child("totalIncome").value as? Number)?.toLong() ?: 0L

        // Super admin and owner openers are paid the super rate with no superior. An admin is paid
        // only when an opener uid is present.
        when (rank) {
            RANK_SUPER_ADMIN -> credit(count, agencyId, totalIncome, agentUid, SUPER_CENTS_PER_MILESTONE, "")
            RANK_ADMIN -> if (agentUid.isNotEmpty()) {
                creditAdminResolvingSuper(superUid, count, agencyId, totalIncome, agentUid)
            }
            RANK_OWNER -> credit(count, agencyId, totalIncome, agentUid, SUPER_CENTS_PER_MILESTONE, "")
            else -> {
                // For any other stored rank, the opener's current rank under users decides the
                // rate; if that read fails, the opener is treated as an admin.
                if (agentUid.isNotEmpty()) {
                    db.child("users").child(agentUid).child("rank").get()
                        .addOnSuccessListener { u ->
                            val ownerRank = u.value?.toString()
                            if (ownerRank == RANK_SUPER_ADMIN || ownerRank == RANK_OWNER) {
                                credit(count, agencyId, totalIncome, agentUid, SUPER_CENTS_PER_MILESTONE, "")
                            } else {
                                // غير ذلك: يُعامل كأدمن ويُبحث عن سوبره
                                creditAdminResolvingSuper(superUid, count, agencyId, totalIncome, agentUid)
                            }
                        }
                        .addOnFailureListener { creditAdminResolvingSuper(superUid, count, agencyId, totalIncome, agentUid) }
                } else if (superUid.isNotEmpty()) {
                    // With no opener uid, the stored superior alone receives the super rate.
                    credit(count, agencyId, totalIncome, superUid, SUPER_CENTS_PER_MILESTONE, "")
                }
            }
        }
    }

    /** يضيف العمولة إلى /commissions/{receiverUid} وإلى سوبره إن وُجد. */
    private fun credit(
        count: Int, agencyId: String, totalIncome: Long,
        receiverUid: String, perMilestone: Long, superUid: String
    ) {
        // An empty receiver writes nothing, and the superior is then not credited either.
        if (receiverUid.isEmpty()) return
        val updates = HashMap<String, Any>()
        // The helper gathers paths into one map, so the receiver's and the superior's entries are
        // written by a single updateChildren call.
        fun addReceiver(uid: String, cents: Long) {
            // ServerValue.increment adds on the server, so concurrent credits accumulate instead
            // of overwriting each other: 2 milestones at 150 cents adds 300.
            updates["commissions/$uid/cents"] = ServerValue.increment(cents * count)
            updates["commissions/$uid/milestones"] = ServerValue.increment(count.toLong())
            updates["commissions/$uid/agencies/$agencyId/cents"] = ServerValue.increment(cents * count)
            updates["commissions/$uid/agencies/$agencyId/milestones"] = ServerValue.increment(count.toLong())
            // totalIncome is overwritten with the snapshot's value, not incremented.
            updates["commissions/$uid/agencies/$agencyId/totalIncome"] = totalIncome
        }
        addReceiver(receiverUid, perMilestone)
        // The superior is skipped when it is the receiver, so one uid is never credited twice for
        // the same milestones.
        if (superUid.isNotEmpty() && superUid != receiverUid) addReceiver(superUid, SUPER_CENTS_PER_MILESTONE)
        // If the combined write fails, paidMilestones for the agency is lowered by count through a
        // server-side increment.
        db.updateChildren(updates).addOnFailureListener {
            db.child("agencyStats").child(agencyId).child("paidMilestones")
                .setValue(ServerValue.increment(-count.toLong()))
        }
    }

    /**
     * يجد سوبر الأدمن من superOfOpenerUid المحفوظ، وإلا من
     * users/{adminUid}/superAdminDisplayId ثم superAdmins/{id}/uid.
     */
    private fun creditAdminResolvingSuper(
        superUid: String, count: Int, agencyId: String, totalIncome: Long, adminUid: String
    ) {
        // A superior uid already stored is used directly, with no lookups.
        if (superUid.isNotEmpty()) {
            credit(count, agencyId, totalIncome, adminUid, ADMIN_CENTS_PER_MILESTONE, superUid)
            return
        }
        // Otherwise the superior is found in two reads, display id then uid. A missing display id
        // or a failure at either step credits the admin alone at the admin rate.
        db.child("users").child(adminUid).child("superAdminDisplayId").get()
            .addOnSuccessListener { idSnap ->
                val superDisplayId = idSnap.value?.toString().orEmpty()
                if (superDisplayId.isEmpty()) {
                    credit(count, agencyId, totalIncome, adminUid, ADMIN_CENTS_PER_MILESTONE, "")
                } else db.child("superAdmins").child(superDisplayId).child("uid").get()
                    .addOnSuccessListener { u ->
                        credit(count, agencyId, totalIncome, adminUid, ADMIN_CENTS_PER_MILESTONE, u.value?.toString().orEmpty())
                    }
                    .addOnFailureListener { credit(count, agencyId, totalIncome, adminUid, ADMIN_CENTS_PER_MILESTONE, "") }
            }
            .addOnFailureListener { credit(count, agencyId, totalIncome, adminUid, ADMIN_CENTS_PER_MILESTONE, "") }
    }

    /** يُسجّل دخل المضيف أو الوكيل تحت وكالته. */
    fun trackIncomeForAgencyMember(userSnap: DataSnapshot, amount: Long) {
        // Only users typed host or agent who have an agentId add income to an agency.
        if (amount <= 0) return
        val type = userSnap.child("userType").value?.toString().orEmpty()
        if (type != "host" && type != "agent") return
        val agentId = userSnap.child("agentId").value?.toString().orEmpty()
        if (agentId.isEmpty()) return
        trackAgencyIncome(agentId, amount)
    }

    // ── طلب سحب عمولة الرتبة ─────────────────────────────────────────────────

    /**
     * يطلب سحب كل رصيد العمولة المتراكم في /commissions/{uid} مع تفاصيل كل وكالة
     * والإيدي المميز، ثم يُصفَّر الرصيد بعد نجاح إرسال الطلب.
     */
    fun submitRankWithdraw(
        uid: String,
        displayId: String,
        name: String,
        onDone: (ok: Boolean, msg: String) -> Unit
    ) {
        // The date check runs before any database read.
        if (!canWithdrawToday()) {
            onDone(false, "السحب متاح فقط يوم 1 أو 16 من الشهر")
            return
        }
        db.child("commissions").child(uid).get().addOnSuccessListener { snap ->
            val cents = (snap.child("cents").value as? Number)?.toLong() ?: 0L
            // 499 cents is rejected and 500 is allowed.
            if (cents < MIN_WITHDRAW_CENTS) {
                onDone(false, "الحد الأدنى للسحب ${formatCents(MIN_WITHDRAW_CENTS)}")
                return@addOnSuccessListener
            }
            val milestones = (snap.child("milestones").value as? Number)?.toLong() ?: 0L

            // نسخ تفاصيل كل وكالة
            val agencies = HashMap<String, Any>()
            // Only milestones and cents are copied for each agency; its totalIncome is left out of
            // the request.
            for (ag in snap.child("agencies").children) {
                val agentId = ag.key ?: continue
                agencies[agentId] = mapOf(
                    "milestones" to ((ag.child("milestones").value as? Number)?.toLong() ?: 0L),
                    "cents" to ((ag.child("cents").value as? Number)?.toLong() ?: 0L)
                )
            }

            // الإيدي المميز يُرفق بالطلب
            db.child("users").child(uid).child("active").child("specialId").get()
                .addOnSuccessListener { sid ->
                    val specialId = sid.value?.toString()?.trim().orEmpty()
                    val req = mapOf(
                        "uid" to uid,
                        "displayId" to displayId,
                        "name" to name,
                        "userType" to "rankCommission",
                        "type" to "rankCommission",
                        "typeLabel" to "🎖️ عمولة رتبة",
                        "specialId" to specialId,
                        "cents" to cents,
                        "milestones" to milestones,
                        "agencies" to agencies,
                        "status" to "pending",
                        "timestamp" to System.currentTimeMillis()
                    )
                    // With Kotlin's map plus, payout fields whose keys match keys in req replace
                    // those values.
                    PayoutHelper.load(uid) { payout ->
                    val reqRef = db.child("withdrawRequests").push()
                    // push creates a new unique child key, so each submission makes its own
                    // request.
                    reqRef.setValue(req + payout.toRequestFields())
                        .addOnSuccessListener {
                            // صفّر رصيد الموظف نفسه بعد نجاح الإرسال فقط، إن لم يتغير منذ قراءته
                            db.child("commissions").child(uid).runTransaction(object : Transaction.Handler {
                                override fun doTransaction(current: MutableData): Transaction.Result {
                                    val nowCents = (current.child("cents").value as? Number)?.toLong() ?: 0L
                                    // If a credit or another withdrawal changed the balance after
                                    // it was read, the transaction aborts rather than zero an
                                    // amount the request does not cover.
                                    if (nowCents != cents) return Transaction.abort()
                                    current.child("cents").value = 0L
                                    current.child("milestones").value = 0L
                                    // Writing an empty string replaces the whole agencies map.
                                    current.child("agencies").value = ""
                                    return Transaction.success(current)
                                }
                                override fun onComplete(err: DatabaseError?, committed: Boolean, s: DataSnapshot?) {
                                    if (committed) {
                                        val note = if (specialId.isNotEmpty()) " — الإيدي المميز: $specialId" else ""
                                        onDone(true, "أُرسل طلب السحب (${formatCents(cents)})$note — يتحقق المالك من التارقتات ويرسل")
                                    } else {
                                        // On abort or error, the pushed request is deleted, so a
                                        // request is not left behind while the balance stays
                                        // unchanged.
                                        reqRef.removeValue()
                                        onDone(false, err?.message ?: "فشل إرسال الطلب")
                                    }
                                }
                            })
                        }
                        .addOnFailureListener { e -> onDone(false, e.message ?: "فشل إنشاء الطلب") }
                    }
                }
                .addOnFailureListener { onDone(false, "تعذّر قراءة الإيدي المميز — حاول تاني") }
        }.addOnFailureListener { e -> onDone(false, e.message ?: "فشل قراءة عمولتك") }
    }
}
