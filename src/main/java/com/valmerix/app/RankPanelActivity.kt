/*
 * Shows a rank holder's management panel. It resolves the session uid and reads that user's record
 * once, and the rank from RankEngine.rankOf decides which buttons appear and which loaders run.
 * The commission balance comes from a live listener, while agencies, the team, hour-ban permission
 * and moderator features come from one-shot reads that fill layouts built in code. Most actions
 * resolve a typed Display ID to a uid through UserResolver, then pass the follow-up work to
 * listener objects that receive this activity. The my* fields are set in the first read, and later
 * actions depend on them.
 */
package com.valmerix.app

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.valmerix.rvauth.RvAuth
import com.valmerix.rvdb.DataSnapshot
import com.valmerix.rvdb.DatabaseError
import com.valmerix.rvdb.DatabaseReference
import com.valmerix.rvdb.RvDatabase
import com.valmerix.rvdb.ValueEventListener

/**
 * لوحة رتب الفريق: العمولة والوكالات والفريق والحظر والهدايا المجانية حسب الرتبة
 */
class RankPanelActivity : AppCompatActivity() {

    /**
     * Root reference from which every path here is built. It is internal, so code elsewhere in the
     * module holding this activity can reach it.
     */
    internal val db: DatabaseReference = RvDatabase.getInstance().reference
    private val auth = RvAuth.getInstance()
    /**
     * Stays empty until onCreate has a session uid. It is assigned before the user read starts, so
     * every loader and action sees it.
     */
    internal var myUid = ""
    /**
     * Assigned only inside the user-record callback. An empty value there makes the activity
     * finish instead of showing a panel.
     */
    internal var myRank = ""
    /**
     * If it stays empty, loadTeam and applyHourBanPermission return early, so no team or hour-ban
     * button appears.
     */
    internal var myDisplayId = ""
    internal var myName = ""

    private lateinit var tvRankTitle: TextView
    private lateinit var btnOpenAgency: Button
    private lateinit var tvCommissionBalance: TextView
    private lateinit var btnWithdrawCommission: Button
    private lateinit var llMyAgencies: LinearLayout
    private lateinit var llTeam: LinearLayout
    private lateinit var btnAddAdmin: Button
    private lateinit var btnBan: Button
    private lateinit var btnBanRequest: Button
    private lateinit var btnFreeGifts: Button

    /**
     * Kept so that loadCommission can detach an earlier registration before adding a new one, and
     * so onDestroy can detach it.
     */
    private var commissionListener: ValueEventListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_rank_panel)
        tvRankTitle = findViewById(R.id.tvRankTitle)
        btnOpenAgency = findViewById(R.id.btnOpenAgency)
        tvCommissionBalance = findViewById(R.id.tvCommissionBalance)
        btnWithdrawCommission = findViewById(R.id.btnWithdrawCommission)
        llMyAgencies = findViewById(R.id.llMyAgencies)
        llTeam = findViewById(R.id.llTeam)
        btnAddAdmin = findViewById(R.id.btnAddAdmin)
        btnBan = findViewById(R.id.btnBan)
        btnBanRequest = findViewById(R.id.btnBanRequest)
        btnFreeGifts = findViewById(R.id.btnFreeGifts)

        btnOpenAgency.setOnClickListener {
            startActivity(Intent(this, OpenAgencyActivity::class.java))
        }
        btnWithdrawCommission.setOnClickListener { withdrawCommission() }
        btnAddAdmin.setOnClickListener { showAddAdminDialog() }
        // حظر ساعات إن فُعّل؛ طلب الحظر يُرسل للمالك
        btnBan.setOnClickListener { showBanDialog() }
        btnBanRequest.setOnClickListener { showBanRequestDialog() }
        // الهدايا المجانية
        btnFreeGifts.setOnClickListener { showFreeGiftsDialog() }

        // Without a session uid the activity closes, and the early return stops onCreate before
        // any database read uses an empty uid.
        val uid = AppSession.uid() ?: run { finish(); return }
        myUid = uid
        // Everything rank-dependent runs inside this single read. Until it completes, the panel
        // keeps the visibility and text it has in the layout.
        db.child("users").child(myUid).get().addOnSuccessListener { me ->
            myRank = RankEngine.rankOf(me)
            myDisplayId = me.child("displayId").value?.toString() ?: ""
            // The name falls back to the display ID. For example, a record with no name and
            // displayId A123456 shows A123456 twice in the title.
            myName = me.child("name").value?.toString() ?: myDisplayId

            // The toast, finish() and labelled return together stop this callback before any
            // section is configured.
            if (myRank.isEmpty()) {
                Toast.makeText(this, L10n.t("❌ لا رتبة لديك"), Toast.LENGTH_SHORT).show(); finish(); return@addOnSuccessListener
            }
            tvRankTitle.text = "🎖️ ${RankEngine.rankLabel(myRank)}\n$myName ($myDisplayId)"
            // The badge is 150dp converted to pixels. For example, at density 2.0 the drawable is
            // asked for 300 px.
            findViewById<ImageView>(R.id.imgRankPanelBadge).setImageDrawable(
                RankBadgeRenderer.drawable(myRank, (150 * resources.displayMetrics.density).toInt())
            )

            // superAdmin and owner get every section, including the team list and the add-admin
            // button. admin gets commission and agencies but no team. moderator loses the
            // commission, agency and team headings. Every branch ends with the hour-ban check.
            when (myRank) {
                "superAdmin", "owner" -> {
                    btnOpenAgency.visibility = View.VISIBLE
                    btnWithdrawCommission.visibility = View.VISIBLE
                    btnAddAdmin.visibility = View.VISIBLE
                    // btnBan starts hidden in this branch. Only the asynchronous
                    // applyHourBanPermission call below can reveal it, and its callback always
                    // runs after these assignments.
                    btnBan.visibility = View.GONE
                    btnBanRequest.visibility = View.VISIBLE   // طلب حظر للمالك (يقرّر بنفسه)
                    btnFreeGifts.visibility = View.VISIBLE
                    loadCommission()
                    loadMyAgencies()
                    loadTeam()
                    applyHourBanPermission()
                }
                "admin" -> {
                    btnOpenAgency.visibility = View.VISIBLE
                    btnWithdrawCommission.visibility = View.VISIBLE
                    btnBan.visibility = View.GONE
                    btnBanRequest.visibility = View.VISIBLE // طلب حظر يلزم المالك (لا يقرّر بنفسه)
                    btnFreeGifts.visibility = View.VISIBLE
                    loadCommission()
                    loadMyAgencies()
                    applyHourBanPermission()
                }
                "moderator" -> {
                    // المشرف: إخفاء أقسام العمولة والوكالات والفريق
                    findViewById<TextView>(R.id.tvCommissionTitle).visibility = View.GONE
                    findViewById<TextView>(R.id.tvMyAgenciesTitle).visibility = View.GONE
                    findViewById<TextView>(R.id.tvTeamTitle).visibility = View.GONE
                    tvCommissionBalance.visibility = View.GONE
                    // طلب الحظر دائم للجميع + إرسال هدايا حسب المالك + حظر ساعات إذا فُعّل
                    loadModeratorFeatures()
                    applyHourBanPermission()
                }
                else -> applyHourBanPermission()
            }
        }
    }

    private fun loadCommission() {
        // Removes a previous registration so repeated calls do not stack listeners that all write
        // the same views.
        commissionListener?.let { db.removeEventListener(it) }
        // addValueEventListener returns the listener it registered. Storing it lets onDestroy
        // detach the same object.
        commissionListener = db.child("commissions").child(myUid).addValueEventListener(object : ValueEventListener {
            override fun onDataChange(s: DataSnapshot) {
                // A missing or non-numeric value reads as 0, which leaves the withdraw button
                // disabled unless the minimum is 0 or less.
                val cents = (s.child("cents").value as? Number)?.toLong() ?: 0L
                val milestones = (s.child("milestones").value as? Number)?.toLong() ?: 0L
                tvCommissionBalance.text = "رصيد عمولتي: ${RankEngine.formatCents(cents)}\nالتارقات المحققة: $milestones"
                // Enabled purely by amount. The date rule only changes the label here and is
                // enforced again in withdrawCommission.
                btnWithdrawCommission.isEnabled = cents >= RankEngine.MIN_WITHDRAW_CENTS
                btnWithdrawCommission.text = if (RankEngine.canWithdrawToday()) {
                    // Splits cents into dollars and a two-digit remainder. For example, 1234 gives
                    // 12 and 34, shown as $12.34, and 1205 gives 12 and "05".
                    val dollars = cents / 100
                    val rem = cents % 100
                    "💸 سحب عمولتي (\$$dollars.${"%02d".format(rem)}) — الحد أدنى 5\$"
                } else {
                    "💸 بدّل رصيد: ${RankEngine.formatCents(cents)} — السحب يوم 1 أو 16 فقط"
                }
            }
            // Errors are ignored, so the balance keeps whatever text it last showed.
            override fun onCancelled(e: DatabaseError) {}
        })
    }

    private fun withdrawCommission() {
        // شرط السحب: يوم 1 أو 16 من الشهر
        if (!RankEngine.canWithdrawToday()) {
            Toast.makeText(this, L10n.t("السحب متاح فقط يوم 1 أو 16 من الشهر"), Toast.LENGTH_LONG).show()
            return
        }
        // فتح PayoutActivity
        payoutLauncher.launch(
            Intent(this, PayoutActivity::class.java).putExtra("uid", myUid)
        )
    }

    /**
     * Declared as a property initializer, so the launcher is registered while the activity is
     * constructed, before it starts, as the Activity Result API requires.
     */
    private val payoutLauncher = registerForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            RankEngine.submitRankWithdraw(myUid, myDisplayId, myName, PayoutMessageHandler(this))
        }
    }

    private var incomeLiveListeners = ArrayList<ValueEventListener>()

    private fun loadMyAgencies() {
        // Cleared first, so reloading does not duplicate rows.
        llMyAgencies.removeAllViews()
        db.child("users").child(myUid).child("openedAgencies").get()
            .addOnSuccessListener { snap ->
                if (!snap.exists()) { llMyAgencies.addView(emptyText(L10n.t("ما فتحت وكالات بعد"))); return@addOnSuccessListener }
                // Each child key is an agency number. Its stats are fetched separately, so rows
                // are appended in the order the reads finish, not the order of openedAgencies.
                snap.children.forEach { ag ->
                    val num = ag.key ?: return@forEach
                    db.child("agencyStats").child(num).get()
                        .addOnSuccessListener(AgencyStatsLoaded(this, num))
                        .addOnFailureListener(AgencyStatsFailure(this, num))
                }
            }
    }

    /**
     * Builds one text row per agency. An empty ownerName drops the whole "owner | " segment, so
     * the row begins with the agency number and goes straight to the member count.
     */
    internal fun addAgencyRow(num: String, ownerName: String, members: Int, income: Long, milestones: Long) {
        val tv = TextView(this).apply {
            text = "🏢 وكالة رقم $num\n" +
                (if (ownerName.isNotEmpty()) "صاحبها: $ownerName | " else "") +
                "الأعضاء: $members\nالمدخول هذا الشهر: $income 💎 | تارقات 2.5M: $milestones"
            setTextColor(0xFFFFFFFF.toInt()); textSize = 14f
            setBackgroundColor(0xFF142033.toInt()); setPadding(dp(10), dp(8), dp(10), dp(8))
            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width, height fitted to the text.
            layoutParams = LinearLayout.LayoutParams(-1, -2).also { it.setMargins(0, dp(4), 0, dp(4)) }
        }
        llMyAgencies.addView(tv)
    }

    internal fun loadTeam() {
        llTeam.removeAllViews()
        // The list is cleared before this check, so an empty display ID leaves the team section
        // blank with no placeholder.
        if (myDisplayId.isEmpty()) return
        // Team members are stored under superAdmins by the display ID of their super admin. Each
        // child key is the admin's display ID.
        db.child("superAdmins").child(myDisplayId).child("admins").get()
            .addOnSuccessListener { snap ->
                if (!snap.exists()) { llTeam.addView(emptyText(L10n.t("لا يوجد أدمن في فريقك بعد"))); return@addOnSuccessListener }
                snap.children.forEach { adminSnap ->
                    val adminId = adminSnap.key ?: return@forEach
                    // Falls back to the key, so a row always has a label. For example, an entry
                    // with no name shows "A123456 (A123456)".
                    val adminName = adminSnap.child("name").value?.toString() ?: adminId
                    val row = LinearLayout(this).apply {
                        orientation = LinearLayout.HORIZONTAL
                        gravity = Gravity.CENTER_VERTICAL
                        setBackgroundColor(0xFF142033.toInt())
                        setPadding(dp(8), dp(6), dp(8), dp(6))
                        layoutParams = LinearLayout.LayoutParams(-1, -2).also { it.setMargins(0,dp(4),0,dp(4)) }
                    }
                    val tvName = TextView(this).apply {
                        text = "🛡️ $adminName ($adminId)"
                        setTextColor(0xFFFFFFFF.toInt()); textSize = 14f
                        // Zero width with weight 1 makes the name take all leftover space, which
                        // pushes both buttons to the row's end.
                        layoutParams = LinearLayout.LayoutParams(0, -2, 1f)
                    }
                    val btnSub = Button(this).apply {
                        text = L10n.t("وكالاته")
                        setOnClickListener {
                            // Read from the snapshot captured when the row was built, so a change
                            // made after loadTeam ran is not seen until the next reload.
                            val subAdminUid = adminSnap.child("uid").value?.toString() ?: ""
                            // عرض وكالات هذا الأدمن
                            db.child("users").child(subAdminUid).child("openedAgencies").get()
                                .addOnSuccessListener(TeamAgenciesDialog(this@RankPanelActivity, adminName))
                        }
                    }
                    val btnRemove = Button(this).apply {
                        text = L10n.t("إزالة")
                        // The snapshot is passed along so removeAdmin can find the admin's uid
                        // without another read.
                        setOnClickListener { removeAdmin(adminId, adminSnap) }
                    }
                    row.addView(tvName); row.addView(btnSub); row.addView(btnRemove)
                    llTeam.addView(row)
                }
            }
    }

    private fun showAddAdminDialog() {
        db.child("superAdmins").child(myDisplayId).child("admins").get()
            .addOnSuccessListener { snap ->
                if (snap.childrenCount >= 10) {
                    Toast.makeText(this, L10n.t("❌ فريقك اكتمل (10 أدمن)"), Toast.LENGTH_LONG).show(); return@addOnSuccessListener
                }
                val input = EditText(this).apply {
                    hint = L10n.t("Display ID للأدمن الجديد (A123456)")
                }
                AlertDialog.Builder(this)
                    .setTitle(L10n.t("➕ إضافة أدمن لفريقي"))
                    .setMessage(L10n.t("الأدمن يصبح مخولاً بفتح الوكالات وتجيب عمولته (1.5\$ لكل 2.5M) وأنت تحصل على 3\$ مضاعفة من وكالاتو"))
                    .setView(input)
                    .setPositiveButton(L10n.t("إضافة")) { _, _ ->
                        val id = input.text.toString().trim()
                        // A blank entry closes the dialog without any message or write.
                        if (id.isNotEmpty()) addAdmin(id)
                    }
                    .setNegativeButton(L10n.t("إلغاء"), null).show()
            }
    }

    private fun addAdmin(displayId: String) {
        // Two-step lookup: display ID to uid, then the target's user record. AddAdminTargetLoaded
        // receives both IDs to finish the work.
        findUidByDisplayId(displayId) { targetUid ->
            if (targetUid == null) {
                Toast.makeText(this, L10n.t("❌ المستخدم غير موجود"), Toast.LENGTH_LONG).show()
                return@findUidByDisplayId
            }
            // إضافة في superAdmins/{myDisplayId}/admins/{displayId} + صلاحية فتح وكالات + ربطه بفريقي
            db.child("users").child(targetUid).get()
                .addOnSuccessListener(AddAdminTargetLoaded(this, displayId, targetUid))
        }
    }

    private fun removeAdmin(adminId: String, adminSnap: com.valmerix.rvdb.DataSnapshot) {
        AlertDialog.Builder(this)
            .setTitle(L10n.t("إزالة أدمن"))
            .setMessage("إزالة $adminId من فريقك؟ يفقد صلاحية الوكالات.")
            .setPositiveButton(L10n.t("إزالة")) { _, _ ->
                val adminUid = adminSnap.child("uid").value?.toString() ?: ""
                // Every path goes into one updateChildren call, so the team entry and the user
                // fields are sent together rather than one by one.
                val updates = mutableMapOf<String, Any?>()
                updates["superAdmins/$myDisplayId/admins/$adminId"] = null
                // حقول المستخدم والرتبة تُزال فقط لو الـ uid معروف
                if (adminUid.isNotEmpty()) {
                    updates["users/$adminUid/superAdminDisplayId"] = ""
                    updates["users/$adminUid/canOpenAgency"] = false
                    updates["users/$adminUid/rank"] = ""
                }
                db.updateChildren(updates).addOnSuccessListener(RemoveAdminDone(this))
            }
            .setNegativeButton(L10n.t("إلغاء"), null).show()
    }

    /** نافذة طلب حظر: تُرسَل للمالك ليقرّر هو */
    internal fun showBanRequestDialog() {
        // The request key is generated before the dialog is shown, and BanRequestUidCallback later
        // receives it as reqId.
        val reqRef = db.child("rankTools").child("banRequests").push()
        val reqId = reqRef.key ?: return
        val ctx = this
        val input = EditText(ctx).apply { hint = L10n.t("Display ID المستهدف (A123456)") }
        val days = EditText(ctx).apply {
            hint = L10n.t("المدة بالأيام (0 = دائم)"); setText("0")
            inputType = android.text.InputType.TYPE_CLASS_NUMBER
        }
        val reason = EditText(ctx).apply { hint = L10n.t("السبب (مهم — يوصلك للمالك)") }
        val layout = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL; setPadding(50, 20, 50, 0)
            addView(input); addView(days); addView(reason)
        }
        AlertDialog.Builder(ctx)
            .setTitle(L10n.t("🚨 طلب حظر (للمالك — يقرّر بنفسه)"))
            .setMessage(L10n.t("بترسل طلب رسمي للمالك ومعاه سببك ومعلوماتك (من قدّم الطلب)"))
            .setView(layout)
            .setPositiveButton(L10n.t("إرسال الطلب")) { _, _ ->
                val id = input.text.toString().trim()
                // Non-numeric or empty input becomes 0, which the hint describes as a permanent
                // ban.
                val daysLong = (days.text.toString().trim().toLongOrNull() ?: 0L)
                val reasonText = reason.text.toString().trim()
                // Both a target and a reason are required. The day count always has a value
                // because of the fallback above.
                if (id.isEmpty() || reasonText.isEmpty()) {
                    Toast.makeText(this, L10n.t("❌ أدخل ID المستهدف + السبب"), Toast.LENGTH_LONG).show(); return@setPositiveButton
                }
                // من قدّم الطلب + معلوماته
                findUidByDisplayId(id, BanRequestUidCallback(this, reqId, id, reasonText, daysLong))
            }
            .setNegativeButton(L10n.t("إلغاء"), null).show()
    }

    /**
     * Defaults to 24 until applyHourBanPermission reads a stored limit. It bounds both the dialog
     * input and banAccount.
     */
    private var hourBanMaxHours: Long = 24

    /**
     * يفحص إذا المالك فعّل حظر الساعات لهذا الحساب، ويظهر زر الحظر مع الحد الأقصى للساعات.
     */
    private fun applyHourBanPermission() {
        // Without a display ID there is no permission node to read, so btnBan keeps whatever
        // visibility its branch gave it.
        if (myDisplayId.isEmpty()) return
        db.child("rankTools").child("hourBan").child(myDisplayId).get()
            .addOnSuccessListener { a ->
                val enabled = a.child("enabled").value?.toString()?.toBoolean() ?: false
                if (enabled) {
                    // Clamped to 1–24 hours. For example, 48 becomes 24, 0 becomes 1, and a
                    // missing or non-numeric value becomes 24.
                    hourBanMaxHours = (a.child("maxHours").value as? Number)?.toLong()?.coerceIn(1, 24) ?: 24
                    // The hour count fills the %1$s placeholder in the translated label.
                    btnBan.text = L10n.t("🚫 حظر بالساعات (حتى %1\$s ساعة)", "${hourBanMaxHours}")
                    btnBan.visibility = View.VISIBLE
                }
            }
    }

    private fun loadModeratorFeatures() {
        db.child("moderatorFeatures").child(myDisplayId).get()
            .addOnSuccessListener { f ->
                val canBan = f.child("ban").value?.toString()?.toBoolean() ?: false
                val canGift = f.child("freeGifts").value?.toString()?.toBoolean() ?: false
                // طلب الحظر متاح دائماً للمشرف
                btnBanRequest.visibility = View.VISIBLE
                // إرسال الهدايا المجانية متاح للمشرف
                btnFreeGifts.visibility = View.VISIBLE
                // Moderators never see add-admin, whatever the stored features say.
                btnAddAdmin.visibility = View.GONE
                // لا ميزات قديمة مفعّلة
                if (!canBan && !canGift) {
                    // The moderator branch never loads agencies, so the agency container is used
                    // to hold this notice.
                    val tv = emptyText(L10n.t("لا ميزات تفعيلية قديمة لك — الآن الهدايا تصل من قائمة المالك"))
                    findViewById<View>(R.id.tvModeratorTitle)
                    llMyAgencies.addView(tv)
                }
            }
    }

    /** نافذة حظر بالساعات */
    private fun showBanDialog() {
        val ctx = this
        val input = EditText(ctx).apply { hint = L10n.t("Display ID المستخدم (A123456)") }
        // The field starts at 1 and accepts digits only. The hint shows the current limit, which
        // depends on applyHourBanPermission having finished first.
        val hours = EditText(ctx).apply {
            hint = L10n.t("المدة بالساعات (1 - %1\$s)", "$hourBanMaxHours")
            setText("1"); inputType = android.text.InputType.TYPE_CLASS_NUMBER
        }
        val reason = EditText(ctx).apply { hint = L10n.t("السبب (اختياري)") }
        val layout = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL; setPadding(50,20,50,0)
            addView(input); addView(hours); addView(reason)
        }
        AlertDialog.Builder(ctx)
            .setTitle(L10n.t("🚫 حظر بالساعات (حد أقصى %1\$s ساعة)", "$hourBanMaxHours"))
            .setView(layout)
            .setPositiveButton(L10n.t("حظر")) { _, _ ->
                val id = input.text.toString().trim()
                // Empty or unparsable input becomes 1, then it is clamped. For example, 30 with a
                // 12-hour limit gives 12, and 0 gives 1.
                val h = (hours.text.toString().trim().toLongOrNull() ?: 1L).coerceIn(1, hourBanMaxHours)
                if (id.isEmpty()) { Toast.makeText(this, L10n.t("❌ أدخل Display ID"), Toast.LENGTH_SHORT).show(); return@setPositiveButton }
                banAccount(id, h, reason.text.toString().trim())
            }
            .setNegativeButton(L10n.t("إلغاء"), null).show()
    }

    private fun banAccount(targetDisplayId: String, durationHours: Long, reason: String) {
        // قيد: ما تقدر تحظر أكتر من hourBanMaxHours
        val safeHours = durationHours.coerceIn(1L, hourBanMaxHours)
        // An unknown display ID stops here with a toast. Otherwise the target's record is loaded
        // and passed to BanAccountLoaded along with the clamped hours.
        findUidByDisplayId(targetDisplayId) { targetUid ->
            if (targetUid == null) { Toast.makeText(this, L10n.t("❌ مستخدم غير موجود"), Toast.LENGTH_LONG).show(); return@findUidByDisplayId }
            db.child("users").child(targetUid).get()
                .addOnSuccessListener(BanAccountLoaded(safeHours, this, targetUid, reason, targetDisplayId))
        }
    }

    // الهدايا المجانية لمن له رتبة — 5 أقسام
    private fun showFreeGiftsDialog() {
        // Each pair maps a translated label to the category key, which becomes a child name under
        // rankGifts/{rank}.
        val categories = mutableListOf<Pair<String, String>>()
        categories += L10n.t("🖼️ الإطارات") to "frames"
        categories += L10n.t("🎬 الدخوليّات") to "entry"
        categories += L10n.t("💬 الفقاعات") to "bubbles"
        categories += L10n.t("👑 VIP") to "vip"
        categories += L10n.t("🚫 طلب حظر") to "bans"
        // Each category becomes a label paired with an action object. showChoiceDialog calls that
        // object when its entry is tapped.
        val opts = categories.map { (label, cat) -> label to FreeGiftsCategoryClick(cat, this) }
        showChoiceDialog(
            title = "🎁 هدايا الرتبة — ${RankEngine.rankLabel(myRank)} (7 أيام)",
            message = L10n.t("اختر القسم: كل عنصر مُهدى من المالك"),
            options = opts
        )
    }

    /** ديالوج اختيار: عنوان + رسالة اختيارية + زر لكل خيار + إلغاء */
    private fun showChoiceDialog(title: String, message: String, options: List<Pair<String, () -> Unit>>) {
        val ctx = this
        val card = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL; setBackgroundColor(0xFF142033.toInt())
            setPadding(dp(18), dp(14), dp(18), dp(14))
        }
        card.addView(TextView(ctx).apply {
            text = title; setTextColor(0xFFFFFFFF.toInt()); textSize = 17f; gravity = Gravity.CENTER
            setPadding(0, 0, 0, dp(2))
        })
        // A blank message drops the subtitle entirely instead of leaving an empty gap.
        if (message.isNotBlank()) {
            card.addView(TextView(ctx).apply {
                text = message; setTextColor(0xFFCFD8DC.toInt()); textSize = 13f; gravity = Gravity.CENTER
                setPadding(0, 0, 0, dp(10))
            })
        }
        val list = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        for ((label, action) in options) {
            list.addView(TextView(ctx).apply {
                text = label; textSize = 16f; gravity = Gravity.CENTER; setTextColor(0xFFFFFFFF.toInt())
                setPadding(dp(8), dp(14), dp(8), dp(14))
                background = GradientDrawable().apply { cornerRadius = dp(8).toFloat(); setColor(0xFF1E3A5F.toInt()) }
                layoutParams = LinearLayout.LayoutParams(-1, -2).also { it.setMargins(0, dp(4), 0, dp(4)) }
                setOnClickListener { action() }
            })
        }
        card.addView(list)
        val btnCancel = TextView(ctx).apply {
            text = L10n.t("إلغاء"); textSize = 14f; gravity = Gravity.CENTER; setTextColor(0xFF90CAF9.toInt())
            setPadding(0, dp(12), 0, 0)
        }
        card.addView(btnCancel)
        val dialog = Dialog(ctx).apply {
            setContentView(ScrollView(ctx).apply {
                addView(card); layoutParams = ViewGroup.LayoutParams(-1, -2) })
            // The window background is made transparent so the card's own color and padding define
            // the look. The width is fixed at 320dp.
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            window?.setLayout(dp(320), ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        btnCancel.setOnClickListener { dialog.dismiss() }
        dialog.show()
    }

    /** يحمّل عناصر الهدية المجانية لهذا القسم + رتبة مرسِلها من قائمة المالك */
    internal fun loadRankGifts(category: String) {
        // Items are read per rank and per category. The child key of each item becomes its id.
        db.child("rankGifts").child(myRank).child(category).get()
            .addOnSuccessListener { gs ->
                if (!gs.exists()) { Toast.makeText(this, L10n.t("لا عناصر مخصصة لرتبتك في هذا القسم"), Toast.LENGTH_SHORT).show(); return@addOnSuccessListener }
                val items = mutableListOf<StoreItem>()
                gs.children.forEach { it.key?.let { id ->
                    val name = it.child("name").value?.toString()?.takeIf { t -> t.isNotBlank() } ?: L10n.t("هدية")
                    val emoji = it.child("emoji").value?.toString()?.takeIf { e -> e.isNotBlank() } ?: "🎁"
                    items += StoreItem(id, category, name, emoji, 0L, 0L)
                } }
                // Covers a node that exists but yields no usable children, such as a plain value
                // stored at the category path.
                if (items.isEmpty()) { Toast.makeText(this, L10n.t("لا عناصر متاحة في هذا القسم"), Toast.LENGTH_SHORT).show(); return@addOnSuccessListener }
                // Each label is emoji, a space, then the name. For example, "🎁 Gift" for an item
                // with neither field set.
                val options = items.map { (it.emoji + " " + it.name) to RankGiftSender(this, category, it) }
                showChoiceDialog(
                    title = L10n.t("🎁 اختر الهدية (7 أيام)"),
                    message = L10n.t("اختر عنصراً لإرساله لمستخدم (يسري 7 أيام):"),
                    options = options
                )
            }
            .addOnFailureListener { Toast.makeText(this,"❌ ${it.message}",Toast.LENGTH_LONG).show() }
    }

    /** ديالوج: اطلب Display ID المستلم وأرسل هدية لـ 7 أيام */
    internal fun sendFreeGift(category: String, item: StoreItem) {
        val ctx = this
        val input = EditText(ctx).apply {
            hint = L10n.t("Display ID المستلم (A123456)")
            setTextColor(0xFFFFFFFF.toInt()); setHintTextColor(0xFF90A4AE.toInt()); textSize = 16f
            background = GradientDrawable().apply { cornerRadius = dp(8).toFloat(); setColor(0xFF1A2733.toInt()) }
            setPadding(dp(12), dp(10), dp(12), dp(10))
        }
        // The duration is shown as fixed text, not as an input, because deliverFreeGift always
        // uses seven days.
        val fixed = emptyText(L10n.t("مدة الهدية ثابتة 7 أيام فقط — توصل لبريد المستلم ويفعّلها على كيفه"))
        val btnSend = TextView(ctx).apply {
            text = L10n.t("إرسال"); textSize = 16f; gravity = Gravity.CENTER; setTextColor(0xFFFFFFFF.toInt())
            setPadding(dp(8), dp(13), dp(8), dp(13))
            background = GradientDrawable().apply { cornerRadius = dp(8).toFloat(); setColor(0xFF2E7D32.toInt()) }
            layoutParams = LinearLayout.LayoutParams(-1, -2).also { it.setMargins(0, dp(4), 0, dp(4)) }
        }
        val btnCancel = TextView(ctx).apply {
            text = L10n.t("إلغاء"); textSize = 14f; gravity = Gravity.CENTER; setTextColor(0xFF90CAF9.toInt())
            setPadding(0, dp(8), 0, 0)
        }
        val wrap = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; setPadding(0, dp(6), 0, dp(6)) }
        wrap.addView(input); wrap.addView(fixed)
        val btnRow = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        btnRow.addView(wrap); btnRow.addView(btnSend); btnRow.addView(btnCancel)
        val card = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL; setBackgroundColor(0xFF142033.toInt())
            setPadding(dp(18), dp(14), dp(18), dp(14))
            addView(TextView(ctx).apply {
                text = "🎁 إرسال «${item.name}» (7 أيام)"
                setTextColor(0xFFFFFFFF.toInt()); textSize = 17f; gravity = Gravity.CENTER
                setPadding(0, 0, 0, dp(10))
            })
            addView(btnRow)
        }
        val dialog = android.app.Dialog(ctx).apply {
            setContentView(android.widget.ScrollView(ctx).apply {
                addView(card); layoutParams = ViewGroup.LayoutParams(-1, -2) })
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            window?.setLayout(dp(320), ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        btnSend.setOnClickListener {
            val id = input.text.toString().trim()
            // An empty ID keeps the dialog open. The dialog is dismissed before the lookup starts,
            // so the user cannot send twice from it.
            if (id.isEmpty()) { Toast.makeText(this, L10n.t("❌ أدخل Display ID"), Toast.LENGTH_SHORT).show(); return@setOnClickListener }
            dialog.dismiss()
            deliverFreeGift(category, item, id)
        }
        btnCancel.setOnClickListener { dialog.dismiss() }
        dialog.show()
    }

    /** يُسلّم الهدية لصندوق المستلم: item + expiry = now + 7 أيام — المستلم يفعّلها على كيفه */
    private fun deliverFreeGift(category: String, item: StoreItem, recipientDisplayId: String) {
        findUidByDisplayId(recipientDisplayId) { recipientUid ->
            if (recipientUid == null) {
                Toast.makeText(this, L10n.t("❌ المستخدم غير موجود"), Toast.LENGTH_LONG).show(); return@findUidByDisplayId
            }
            // days is a Long, so the whole product is computed in Long: 7 × 24 × 3600 × 1000 =
            // 604,800,000 ms with no Int overflow.
            val days = 7L
            val expiry = System.currentTimeMillis() + days * 24 * 3600 * 1000
            // "from" holds the sender's rank label, not a uid. "activated" starts false because
            // the recipient activates the gift later.
            val gift = mapOf(
                "category" to category,
                "itemId" to item.id,
                "name" to item.name,
                "emoji" to item.emoji,
                "days" to days,
                "expiry" to expiry,
                "from" to RankEngine.rankLabel(myRank),
                "sentAt" to System.currentTimeMillis(),
                "activated" to false
            )
            // push() gives each gift its own key, so repeated gifts to the same user are all kept
            // in the inbox.
            db.child("users").child(recipientUid).child("inbox").push().setValue(gift)
                .addOnSuccessListener(DeliverFreeGiftSuccess(this, recipientUid, recipientDisplayId, category, item, days))
                .addOnFailureListener(DeliverFreeGiftFailure(this))
        }
    }

    /**
     * Every caller here treats a null uid as "user not found" and stops with a toast.
     */
    private fun findUidByDisplayId(displayId: String, onFound: (String?) -> Unit) {
        UserResolver.findUidByDisplayId(db, displayId, onFound)
    }

    private fun emptyText(text: String) = TextView(this).apply {
        this.text = text; setTextColor(0xFF888888.toInt()); textSize = 13f; gravity = Gravity.CENTER
        // The padding is 10 raw pixels, not dp, so it looks smaller on denser screens than the
        // dp-based padding elsewhere.
        setPadding(0, 10, 0, 10)
    }

    /**
     * Converts dp to pixels and truncates. For example, dp(3) at density 1.5 gives 4.5, which
     * truncates to 4.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    override fun onDestroy() {
        super.onDestroy()
        // Runs only if loadCommission registered a listener, which happens for the admin,
        // superAdmin and owner ranks.
        commissionListener?.let { db.child("commissions").child(myUid).removeEventListener(it) }
    }

    /**
     * The companion's init runs when the class is initialized, so the translations are registered
     * before any instance calls L10n.t. Keys must match the Arabic literals exactly.
     */
    companion object {
        // 🌐 English translations for this activity's Arabic literals.
        init {
            L10n.register(mapOf(
                "السحب متاح فقط يوم 1 أو 16 من الشهر" to
                    "Withdrawal is available only on the 1st or 16th of the month",
                "❌ لا رتبة لديك" to
                    "❌ You have no rank",
                "ما فتحت وكالات بعد" to
                    "You haven't opened any agencies yet",
                "لا يوجد أدمن في فريقك بعد" to
                    "No admins in your team yet",
                "إزالة" to "Remove",
                "وكالاته" to "Agencies",
                "🏢 وكالة " to "🏢 Agency ",
                "حسناً" to "OK",
                "❌ فريقك اكتمل (10 أدمن)" to
                    "❌ Your team is full (10 admins)",
                "Display ID للأدمن الجديد (A123456)" to
                    "Display ID of the new admin (A123456)",
                "➕ إضافة أدمن لفريقي" to
                    "➕ Add admin to my team",
                "الأدمن يصبح مخولاً بفتح الوكالات وتجيب عمولته (1.5\$ لكل 2.5M) وأنت تحصل على 3\$ مضاعفة من وكالاتو" to
                    "The admin becomes authorized to open agencies and earns commission (\$1.5 per 2.5M), while you get \$3 from their agencies",
                "إضافة" to "Add",
                "إلغاء" to "Cancel",
                "❌ المستخدم غير موجود" to
                    "❌ User not found",
                "❌ لا يمكن إضافته كأدمن لفريقك" to
                    "❌ Cannot be added as an admin to your team",
                "إزالة أدمن" to "Remove admin",
                "تمت الإزالة" to "Removed successfully",
                "Display ID المستهدف (A123456)" to
                    "Target Display ID (A123456)",
                "السبب (مهم — يوصلك للمالك)" to
                    "Reason (important — it reaches the owner)",
                "المدة بالأيام (0 = دائم)" to
                    "Duration in days (0 = permanent)",
                "🚨 طلب حظر (للمالك — يقرّر بنفسه)" to
                    "🚨 Ban request (for the owner — he decides)",
                "بترسل طلب رسمي للمالك ومعاه سببك ومعلوماتك (من قدّم الطلب)" to
                    "A formal request will be sent to the owner with your reason and info (who submitted it)",
                "إرسال الطلب" to "Send request",
                "❌ أدخل ID المستهدف + السبب" to
                    "❌ Enter target ID + reason",
                "❌ مستخدم غير موجود" to
                    "❌ User not found",
                "✅ وصل طلب الحظر للمالك — راح يراجعه ويقرّر" to
                    "✅ The ban request reached the owner — he will review and decide",
                "لا ميزات تفعيلية قديمة لك — الآن الهدايا تصل من قائمة المالك" to
                    "No old legacy features for you — gifts now come from the owner's list",
                "Display ID المستخدم (A123456)" to
                    "User Display ID (A123456)",
                "المدة بالأيام (0 = حظر دائم)" to
                    "Duration in days (0 = permanent ban)",
                "السبب (اختياري)" to
                    "Reason (optional)",
                "🚫 حظر حساب (المشرف)" to
                    "🚫 Ban account (moderator)",
                "حظر" to "Ban",
                "❌ أدخل Display ID" to "❌ Enter Display ID",
                "دائم" to "Permanent",
                "🖼️ الإطارات" to
                    "🖼️ Frames",
                "🎬 الدخوليّات" to
                    "🎬 Entries",
                "💬 الفقاعات" to "💬 Bubbles",
                "👑 VIP" to "👑 VIP",
                "🚫 طلب حظر" to "🚫 Ban request",
                "اختر القسم: كل عنصر مُهدى من المالك" to
                    "Choose a section: every item is gifted by the owner",
                "لا عناصر مخصصة لرتبتك في هذا القسم" to
                    "No items designated for your rank in this section",
                "هدية" to "Gift",
                "لا عناصر متاحة في هذا القسم" to
                    "No available items in this section",
                "🎁 اختر الهدية (7 أيام)" to
                    "🎁 Choose the gift (7 days)",
                "اختر عنصراً لإرساله لمستخدم (يسري 7 أيام):" to
                    "Choose an item to send to a user (valid for 7 days):",
                "Display ID المستلم (A123456)" to
                    "Recipient Display ID (A123456)",
                "مدة الهدية ثابتة 7 أيام فقط — توصل لبريد المستلم ويفعّلها على كيفه" to
                    "Gift duration is fixed at 7 days only — it arrives in the recipient's inbox and they activate it whenever they want",
                "إرسال" to "Send"
            ))
        }
    }
}
