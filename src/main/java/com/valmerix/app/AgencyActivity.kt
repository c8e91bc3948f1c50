/*
 * Shows one agency's hosts and totals, and lets the agency's own agent add or remove hosts.
 * onCreate reads the agency record and the current user's record to set canManage, agencyUid and
 * agencyName. It then loads the owner's counters and the host list. For managers it first runs a
 * half-month period check, which may file a commission withdrawal request and zero every host's
 * stats before the list loads. The hosts list and the owner counters are shared state: the
 * fetchers fill them, updateDistinct sums them into the header, and HostAdapter draws the rows.
 */
package com.valmerix.app

import android.content.Intent
import android.os.Bundle
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.graphics.BitmapFactory
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.valmerix.rvauth.RvAuth
import com.valmerix.rvdb.DatabaseReference
import com.valmerix.rvdb.RvDatabase
import com.valmerix.rvdb.ServerValue
import java.util.Calendar

class AgencyActivity : AppCompatActivity() {

    /**
     * Root reference of the database; every read and write below builds its path from it with
     * child().
     */
    val db: DatabaseReference = RvDatabase.getInstance().getReference()
    private val auth = RvAuth.getInstance()
    /**
     * Empty until onCreate copies it from AppSession; the screen closes if there is no session.
     */
    var myUid = ""              // UID of the current user
    private var myDisplayId = ""
    /**
     * Taken from the "agencyId" extra, or the user's own displayId when that extra is absent; used
     * as the key under /agents.
     */
    var agencyId = ""           // هذا هو displayId الخاص بالوكيل (مثل A100001)
    /**
     * Set only after both reads in onCreate succeed; if the agency record has no uid it falls back
     * to myUid.
     */
    var agencyUid = ""          // UID الحقيقي للوكيل
    var agencyName = ""         // اسم الوكيل
    /**
     * Stays false if either read in onCreate fails, so the management buttons stay hidden; addHost
     * and removeHost check it again.
     */
    var canManage = false       // هل يمكنه إدارة الوكالة؟

    // مكونات الواجهة
    private lateinit var txtAgencyId: TextView
    private lateinit var txtHostsCount: TextView
    private lateinit var txtAgencyTotal: TextView
    private lateinit var txtAgencySource: TextView
    private lateinit var txtAgencyMicHours: TextView
    private lateinit var txtAgentCommission: TextView
    /**
     * These three are hidden in onCreate and shown only once canManage is known to be true.
     */
    lateinit var btnAgentPayout: Button
    lateinit var btnAddHost: Button
    lateinit var btnRemoveHost: Button

    private lateinit var hostList: RecyclerView

    /**
     * Cleared and rebuilt by loadHosts; HostAdapter and updateDistinct both read it, so row order
     * here is also the order of the remove dialog.
     */
    val hosts = ArrayList<HostInfo>()  // قائمة الأعضاء
    var adapter: HostAdapter? = null

    // إحصائيات مالك الوكالة (تُضاف إلى المجاميع العلوية)
    private var ownerDiamonds = 0L
    /**
     * Owner counters start at 0 and are added to the header totals; loadOwnerDiamonds fills them
     * from the owner's user record.
     */
    private var ownerFromAgency = 0L
    private var ownerFromOutside = 0L
    private var ownerFromPrivate = 0L

    /**
     * Permission depends on two chained reads: the agency record, then the user's record.
     * Everything after those reads runs inside the inner success callback, so nothing is managed
     * until both reads return.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_agency)

        txtAgencyId = findViewById(R.id.txtAgencyId)
        txtHostsCount = findViewById(R.id.txtHostsCount)
        txtAgencyTotal = findViewById(R.id.txtAgencyTotal)
        txtAgencySource = findViewById(R.id.txtAgencySource)
        txtAgencyMicHours = findViewById(R.id.txtAgencyMicHours)
        txtAgentCommission = findViewById(R.id.txtAgentCommission)
        btnAgentPayout = findViewById(R.id.btnAgentPayout)
        btnAddHost = findViewById(R.id.btnAddHost)
        btnRemoveHost = findViewById(R.id.btnRemoveHost)
        hostList = findViewById(R.id.hostList)

        val uid = AppSession.uid()
        // Without a signed-in uid nothing can be read, so the screen closes before any view is
        // wired to data.
        if (uid == null) { finish(); return }
        myUid = uid

        myDisplayId = intent.getStringExtra("displayId") ?: ""
        // Example: no "agencyId" extra and displayId "A100001" gives agencyId "A100001", so an
        // agent opens their own agency.
        agencyId = intent.getStringExtra("agencyId") ?: myDisplayId

        // إعداد الأزرار والقائمة
        btnAddHost.visibility = View.GONE     // يُظهر فقط لمن يدير الوكالة
        btnRemoveHost.visibility = View.GONE
        btnAgentPayout.visibility = View.GONE
        btnAddHost.setOnClickListener { showAddHostDialog() }
        btnRemoveHost.setOnClickListener { showRemoveHostDialog() }

        adapter = HostAdapter()
        hostList.layoutManager = LinearLayoutManager(this)
        hostList.adapter = adapter

        // نعرض معرف الوكالة كاملاً
        txtAgencyId.text = "Agency: $agencyId"

        // جلب معلومات الوكالة للتحقق مما إذا كان المستخدم هو مالكها
        db.child("agents").child(agencyId).get()
            .addOnSuccessListener { agencySnap ->
                val realAgencyUid = agencySnap.child("uid").value?.toString() ?: ""
                // A missing name or displayId becomes an empty string, and the fallbacks below
                // test for that.
                val agencyNameSnap = agencySnap.child("name").value?.toString() ?: ""
                val agencyOwnerId = agencySnap.child("displayId").value?.toString() ?: ""

                // جلب بيانات المستخدم الحالي للتحقق من userType
                db.child("users").child(myUid).get()
                    .addOnSuccessListener { userSnap ->
                        val userType = userSnap.child("userType").value?.toString() ?: "user"
                        // canManage needs userType "agent" plus proof of ownership. If the agency
                        // record has a uid, it must equal myUid. If it has none, the user's
                        // agentId must equal agencyId. Example: type "agent", no uid, agentId
                        // "A100001", agencyId "A100001" gives true.
                        val userAgentId = userSnap.child("agentId").value?.toString() ?: ""

                        // تحديث المتغيرات الرئيسية
                        canManage = (userType == "agent") && (
                                (realAgencyUid.isNotEmpty() && realAgencyUid == myUid) ||
                                        (realAgencyUid.isEmpty() && userAgentId == agencyId)
                                )
                        // loadOwnerDiamonds, the payout button and resetAgencyStats all use
                        // agencyUid, so it must be set before they run.
                        agencyUid = if (realAgencyUid.isNotEmpty()) realAgencyUid else myUid
                        // Name fallback chain: the record's name, else the record's displayId,
                        // else agencyId.
                        agencyName = if (agencyNameSnap.isNotEmpty()) agencyNameSnap else agencyOwnerId.ifEmpty { agencyId }

                        // إظهار/إخفاء أزرار الإدارة حسب الصلاحية
                        btnAddHost.visibility = if (canManage) View.VISIBLE else View.GONE
                        btnRemoveHost.visibility = if (canManage) View.VISIBLE else View.GONE
                        btnAgentPayout.visibility = if (canManage) View.VISIBLE else View.GONE

                        // The listener is set for every user, but the button is visible only when
                        // canManage is true; PayoutActivity receives the agency owner's uid.
                        btnAgentPayout.setOnClickListener {
                            startActivity(Intent(this, PayoutActivity::class.java)
                                .putExtra("uid", agencyUid))
                        }

                        // Only managers read the pending commission; for others the label keeps
                        // its layout visibility.
                        if (canManage) loadAgencyCommission()

                        // Runs at the same time as the host load. Both end in updateDistinct, so
                        // whichever finishes last leaves totals that include owner and hosts.
                        loadOwnerDiamonds()
                        if (canManage) {
                            // For managers the host list loads only after the period check
                            // settles. Its normal paths, including first visit, same period and a
                            // read failure, all end in loadHosts.
                            checkAgencyPeriod(agencyId)   // ← يشغل فحص الفترة ثم يستدعي loadHosts
                        } else {
                            loadHosts()
                        }
                    }
            }
    }

    // ════════════════════════════════════════════════════
    //  كود بداية الفترة — يشغل مرة واحدة عند فتح صفحة الوكالة
    // ════════════════════════════════════════════════════

    fun checkAgencyPeriod(agencyId: String) {
        // The period boundary is computed from the device clock and time zone, not from the
        // server.
        val periodStart = currentAgencyPeriodStart()
        db.child("agents").child(agencyId).child("lastPeriodStart").get()
            .addOnSuccessListener { snap ->
                val last = snap.value?.toString()?.toLongOrNull() ?: 0L
                // First visit records the current boundary without resetting, so stats gathered so
                // far are kept.
                if (last == 0L) {
                    // أول مرة
                    db.child("agents").child(agencyId)
                        .child("lastPeriodStart").setValue(periodStart)
                    loadHosts()
                } else if (periodStart > last) {
                    // A reset happens only when a newer boundary has passed since the stored one.
                    // Example: stored 1st 12:00, now the 17th, so the 16th 12:00 is greater and
                    // stats reset once.
                    resetAgencyStats(agencyId, periodStart)
                } else {
                    // Same period as stored, so there is nothing to reset.
                    loadHosts()
                }
            }
            .addOnFailureListener { loadHosts() }
    }

    /**
     * Periods start on the 1st and the 16th of each month at 12:00 local time; this returns the
     * latest start that is not after now.
     */
    private fun currentAgencyPeriodStart(): Long {
        val now = System.currentTimeMillis()
        val cal = Calendar.getInstance().apply { timeInMillis = now }
        // Year, month, day and hour of now decide which boundary applies.
        val y = cal.get(Calendar.YEAR)
        val m = cal.get(Calendar.MONTH)
        val d = cal.get(Calendar.DAY_OF_MONTH)
        val h = cal.get(Calendar.HOUR_OF_DAY)

        // نقطة بداية الشهر الحالي (يوم 1 الساعة 12:00)
        val monthStart = Calendar.getInstance().apply {
            set(y, m, 1, 12, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
        }.timeInMillis

        // نقطة يوم 16 الساعة 12:00
        val day16Start = Calendar.getInstance().apply {
            set(y, m, 16, 12, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
        }.timeInMillis

        // Example: the 16th at 10:00 fails the first case because the day is 16 and the hour is
        // before 12. It matches the second because the day is above 1, giving the 1st at 12:00.
        return when {
            // From the 16th at 12:00 to month end, the period began on the 16th.
            d >= 16 && (d != 16 || h >= 12) -> day16Start
            // From the 1st at 12:00 to the 16th before noon, the period began on the 1st.
            d > 1 || h >= 12 -> monthStart
            else -> Calendar.getInstance().apply {
                set(y, m - 1, 16, 12, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
            }.timeInMillis
        }
    }

    /**
     * Order matters. The pending commission is read before any zeroing. The withdrawal request and
     * its deduction run in their own callbacks, alongside the host resets. lastPeriodStart is
     * written only after the host list was read, so a failed read leaves the old value and the
     * check runs again next time.
     */
    private fun resetAgencyStats(agencyId: String, periodStart: Long) {
        // أولاً: نُرسل طلب سحب العمولة (قبل التصفير!)
        db.child("agents").child(agencyId).child("pendingCommissionCents").get()
            .addOnSuccessListener { commSnap ->
                val commissionCents = commSnap.value?.toString()?.toLongOrNull() ?: 0L

                // Zero or missing commission files no request, but the stats are still reset
                // below.
                if (commissionCents > 0) {
                    // نحمّل بيانات الدفع المحفوظة ونرفقها بالطلب
                    PayoutHelper.load(agencyUid) { payout ->
                        val reqRef = db.child("withdrawRequests").push()
                        // dollarAmount is whole dollars by integer division (1999 cents gives 19);
                        // the exact cents go in hostNetCents. Payout fields are merged last, so on
                        // a duplicate key their value wins.
                        reqRef.setValue(mapOf(
                            "uid"             to agencyUid,
                            "displayId"       to agencyId,
                            "name"            to agencyName,
                            "userType"        to "agent",
                            "agentId"         to agencyId,
                            "diamondAmount"   to 0L,
                            "dollarAmount"    to (commissionCents / 100),
                            "commissionCents" to 0L,
                            "hostNetCents"    to commissionCents,
                            "type"            to "commission",
                            "status"          to "pending",
                            "timestamp"       to System.currentTimeMillis()
                        ) + payout.toRequestFields())
                            .addOnSuccessListener {
                                // نخصم العمولة المطلوبة فقط بعد حفظ الطلب
                                db.child("agents").child(agencyId).child("pendingCommissionCents")
                                    .setValue(ServerValue.increment(-commissionCents))
                            }
                    }
                }

                // ثانياً: نُصفّر الإحصائيات

                // نُصفّر إحصائيات كل مضيف
                db.child("agents").child(agencyId).child("hosts").get()
                    .addOnSuccessListener { hostsSnap ->
                        for (hc in hostsSnap.children) {
                            // Each host is zeroed twice: the entry under the agency, and the
                            // source counters and mic hours in the user's own record.
                            val hUid = hc.key ?: continue
                            // نُصفّر سجل الوكالة للمضيف
                            db.child("agents").child(agencyId).child("hosts")
                                .child(hUid).updateChildren(mapOf(
                                    "diamonds"           to 0L,
                                    "diamondsFromAgency" to 0L,
                                    "diamondsFromOutside" to 0L,
                                    "diamondsFromPrivate" to 0L,
                                    "diamondsUnlocked"   to 0L,
                                    "micHours"           to 0L
                                ))
                            // نُصفّر إحصائيات المضيف العامة
                            db.child("users").child(hUid).updateChildren(mapOf(
                                "micHoursOnMic"       to 0L,
                                "diamondsFromAgency"  to 0L,
                                "diamondsFromOutside" to 0L,
                                "diamondsFromPrivate" to 0L,
                                "diamondsUnlocked"    to 0L
                            ))
                        }
                        // نحفظ بداية الفترة الجديدة
                        db.child("agents").child(agencyId)
                            .child("lastPeriodStart").setValue(periodStart)
                            .addOnSuccessListener {
                                // The toast confirms the reset, then the list is rebuilt from the
                                // zeroed data.
                                android.widget.Toast.makeText(this,
                                    L10n.t("🔄 بداية فترة جديدة — تم تصفير الإحصائيات"), android.widget.Toast.LENGTH_SHORT).show()
                                // The list reloads on both outcomes of the lastPeriodStart write.
                                loadHosts()
                            }
                            .addOnFailureListener { loadHosts() }
                    }
            }
    }

    /**
     * Shows the agent's unpaid commission from the agency record, formatted by WithdrawEngine from
     * cents.
     */
    fun loadAgencyCommission() {
        db.child("agents").child(agencyId).child("pendingCommissionCents").get()
            .addOnSuccessListener { snap ->
                val cents = snap.value?.toString()?.toLongOrNull() ?: 0L
                // Zero, missing or non-numeric hides the label instead of showing a zero amount.
                if (cents > 0) {
                    txtAgentCommission.visibility = View.VISIBLE
                    txtAgentCommission.text =
                        "💰 عمولتك من المضيفين: ${WithdrawEngine.formatDollars(cents)}\nتسل\u064e\u0651م فقط يوم 1 أو 16 الساعة 12"
                } else {
                    txtAgentCommission.visibility = View.GONE
                }
            }
    }

    // تحميل قائمة المضيفين التابعين للوكالة
    fun loadHosts() {
        // قراءة من /agents/{agencyId}/hosts — وهي التي نُكتب عليها عند الإضافة
        db.child("agents").child(agencyId).child("hosts").get()
            .addOnSuccessListener { snapshot ->
                hosts.clear()

                // أولاً: نقرأ البيانات المحفوظة في /agents
                val pending = java.util.concurrent.atomic.AtomicInteger(0)
                val total = snapshot.childrenCount.toInt()

                // First pass builds the rows from the agency's own host entries.
                for (child in snapshot.children) {
                    // Entries without a key are skipped in both passes.
                    val hostUid = child.key ?: continue
                    // تجاهل المضيفين غير النشطين
                    if (child.child("active").value?.toString()?.toBoolean() == false) continue

                    // Missing fields fall back to the uid, "Host" or 0.
                    val displayId = child.child("displayId").value?.toString() ?: hostUid
                    val name = child.child("name").value?.toString() ?: "Host"
                    val diamonds = child.child("diamonds").value?.toString()?.toLongOrNull() ?: 0L
                    val fromAgency = child.child("diamondsFromAgency").value?.toString()?.toLongOrNull() ?: 0L
                    val fromOutside = child.child("diamondsFromOutside").value?.toString()?.toLongOrNull() ?: 0L
                    val fromPrivate = child.child("diamondsFromPrivate").value?.toString()?.toLongOrNull() ?: 0L
                    val fromUnlocked = child.child("diamondsUnlocked").value?.toString()?.toLongOrNull() ?: 0L
                    val micHours = child.child("micHours").value?.toString()?.toLongOrNull() ?: 0L
                    // A missing "active" is not skipped above, because null is not false, but it
                    // is stored here as false. Any text other than "true" (any case) is skipped as
                    // inactive.
                    val active = child.child("active").value?.toString()?.toBoolean() ?: false
                    // addHost never writes an image under the agency, so this is usually empty
                    // until the second pass fills it from /users.
                    val imgB64 = child.child("image").value?.toString() ?: ""

                    hosts.add(HostInfo(hostUid, displayId, name, diamonds,
                        fromAgency, fromOutside, fromPrivate, fromUnlocked, micHours,
                        active, imgB64))
                }

                // ثانياً: نحدّث بيانات المضيفين المعروضين من /users
                for (child in snapshot.children) {
                    // Second pass refreshes each kept row from the host's user record; pending
                    // counts outstanding reads.
                    val uid = child.key ?: continue
                    // Rows skipped as inactive in the first pass are not fetched.
                    if (hosts.none { it.uid == uid }) continue
                    pending.incrementAndGet()
                    db.child("users").child(uid).get()
                        .addOnSuccessListener { u ->
                            val idx = hosts.indexOfFirst { it.uid == uid }
                            if (idx != -1) {
                                val existing = hosts[idx]
                                // تحديث أي بيانات ناقصة من /users
                                val newImg = u.child("image").value?.toString()
                                    ?: u.child("photoUrl").value?.toString()
                                    ?: existing.image
                                val newName = u.child("name").value?.toString() ?: existing.name
                                val newDisplayId = u.child("displayId").value?.toString() ?: existing.displayId
                                // الإحصائيات تؤخذ من /users
                                val dFromUsers = u.child("diamonds").value?.toString()?.toLongOrNull() ?: 0L
                                val aFromUsers = u.child("diamondsFromAgency").value?.toString()?.toLongOrNull() ?: 0L
                                val oFromUsers = u.child("diamondsFromOutside").value?.toString()?.toLongOrNull() ?: 0L
                                val pFromUsers = u.child("diamondsFromPrivate").value?.toString()?.toLongOrNull() ?: 0L
                                val mFromUsers = u.child("micHoursOnMic").value?.toString()?.toLongOrNull() ?: 0L
                                hosts[idx] = existing.copy(
                                    displayId = newDisplayId,
                                    name = newName,
                                    image = newImg,
                                    diamonds = dFromUsers,
                                    diamondsFromAgency = aFromUsers,
                                    diamondsFromOutside = oFromUsers,
                                    diamondsFromPrivate = pFromUsers,
                                    micHours = mFromUsers
                                )
                            }
                            // Only the last response, success or failure, refreshes the totals and
                            // the list, so the view redraws once per load.
                            if (pending.decrementAndGet() == 0) {
                                updateDistinct()
                                adapter?.notifyDataSetChanged()
                            }
                        }
                        .addOnFailureListener {
                            // A failed read still counts down, so one failure cannot block the
                            // refresh.
                            if (pending.decrementAndGet() == 0) {
                                updateDistinct()
                                adapter?.notifyDataSetChanged()
                            }
                        }
                }
                // With no hosts to fetch no callback would fire, so the view refreshes right away.
                if (pending.get() == 0) { updateDistinct(); adapter?.notifyDataSetChanged() }
            }
    }

    /**
     * Reads the owner's counters from the agency uid, or from the current user when that is
     * unknown.
     */
    fun loadOwnerDiamonds() {
        // Both uids empty means there is no record to read.
        if (agencyUid.isEmpty() && myUid.isEmpty()) return
        val targetUid = if (agencyUid.isNotEmpty()) agencyUid else myUid
        db.child("users").child(targetUid).get().addOnSuccessListener { u ->
            ownerDiamonds = u.child("diamonds").value?.toString()?.toLongOrNull() ?: 0L
            ownerFromAgency = u.child("diamondsFromAgency").value?.toString()?.toLongOrNull() ?: 0L
            ownerFromOutside = u.child("diamondsFromOutside").value?.toString()?.toLongOrNull() ?: 0L
            ownerFromPrivate = u.child("diamondsFromPrivate").value?.toString()?.toLongOrNull() ?: 0L
            // Refreshes the header now; if hosts are still loading, their later updateDistinct
            // call adds them in.
            updateDistinct()
        }
    }

    // تحديث العناصر العلوية (الأرقام الكلية)
    fun updateDistinct() {
        // Totals start from the owner's counters, then each host's are added. Example: owner 100
        // diamonds and hosts with 50 and 30 gives 180. Unlocked and mic hours come from hosts
        // only.
        var totalDiamond = ownerDiamonds
        var agency = ownerFromAgency
        var outside = ownerFromOutside
        var private = ownerFromPrivate
        var unlocked = 0L
        var hours = 0L
        for (h in hosts) {
            totalDiamond += h.diamonds
            agency += h.diamondsFromAgency
            outside += h.diamondsFromOutside
            private += h.diamondsFromPrivate
            unlocked += h.diamondsUnlocked
            hours += h.micHours
        }
        // The count is the rows kept after the inactive filter, not counting the owner.
        txtHostsCount.text = "عدد المضيفين: " + hosts.size
        txtAgencyTotal.text = "💎 إجمالي الألماس: $totalDiamond"
        txtAgencySource.text = "— وكالة: $agency | خارج: $outside | خاص: $private | مفكوك: $unlocked"
        txtAgencyMicHours.text = "⏱ ساعات المايك: $hours"
    }

    // نافذة إضافة مضيف جديد (عبر هوية المستخدم)
    private fun showAddHostDialog() {
        // Checked again here because the dialog is reachable only by button, and the button
        // visibility is set from the same flag.
        if (!canManage) { android.widget.Toast.makeText(this, L10n.t("❌ المشرف لا يمكنه إدارة الوكالة"), android.widget.Toast.LENGTH_SHORT).show(); return }
        // The host is entered by the public displayId; addHost resolves it to a uid.
        val input = EditText(this).apply { hint = L10n.t("المعرف (displayId) للمضيف الجديد") }
        AlertDialog.Builder(this)
            .setTitle(L10n.t("➕ إضافة مضيف"))
            .setMessage(L10n.t("أدخل معرف المستخدم (مثل A100001). سيتم تصفير ألماسه."))
            .setView(input)
            .setPositiveButton(L10n.t("إضافة")) { _, _ ->
                val displayIdInput = input.text.toString().trim()
                // An input that is blank after trimming is rejected before any database lookup.
                if (displayIdInput.isEmpty()) { android.widget.Toast.makeText(this, L10n.t("أدخل معرف صحيح"), android.widget.Toast.LENGTH_SHORT).show(); return@setPositiveButton }
                addHost(displayIdInput)
            }
            .setNegativeButton(L10n.t("إلغاء"), null).show()
    }

    /**
     * Resolves the displayId, checks the user's current role, then writes the user record and the
     * agency entry. Only the second write reports success and reloads the list.
     */
    private fun addHost(displayId: String) {
        if (!canManage) return
        // A null uid means no user has that displayId.
        UserResolver.findUidByDisplayId(db, displayId) { hostUid ->
            if (hostUid == null) { android.widget.Toast.makeText(this, L10n.t("❌ المستخدم غير موجود"), android.widget.Toast.LENGTH_SHORT).show(); return@findUidByDisplayId }
            db.child("users").child(hostUid).get().addOnSuccessListener { u ->
                val hostRef = db.child("users").child(hostUid)
                // A missing userType counts as "user" and a missing agentId as empty; both feed
                // the checks below.
                val currentType = u.child("userType").value?.toString() ?: "user"
                val currentAgency = u.child("agentId").value?.toString() ?: ""

                // منع تغيير وكالة وكيل أو مضيف ينتمي لوكالة أخرى
                if (currentType == "agent") {
                    android.widget.Toast.makeText(this, L10n.t("❌ الوكيل لا يمكن أن يكون مضيفا\u064b في وكالة أخرى"), android.widget.Toast.LENGTH_SHORT).show()
                    return@addOnSuccessListener
                }
                // Rejects only a host tied to a different agency. A host with no agency, or
                // already in this one, passes and has its counters zeroed again.
                if (currentType == "host" && currentAgency.isNotEmpty() && currentAgency != agencyId) {
                    android.widget.Toast.makeText(this, L10n.t("❌ هذا المستخدم مضيف بوكالة أخرى"), android.widget.Toast.LENGTH_SHORT).show()
                    return@addOnSuccessListener
                }
                // نقرأ الاسم والصورة الحالية
                val currentName = u.child("name").value?.toString() ?: displayId
                val currentImage = u.child("image").value?.toString()
                    ?: u.child("photoUrl").value?.toString() ?: ""
                // The user becomes a host of this agency with source counters zeroed;
                // micHoursOnMic is written back unchanged, with missing as 0. This write is not
                // awaited.
                hostRef.updateChildren(mapOf(
                    "userType" to "host",
                    "agentId" to agencyId,
                    "diamonds" to 0L,
                    "diamondsFromAgency" to 0L,
                    "diamondsFromOutside" to 0L,
                    "diamondsFromPrivate" to 0L,
                    "diamondsUnlocked" to 0L,
                    "micHoursOnMic" to (u.child("micHoursOnMic").value?.toString()?.toLongOrNull() ?: 0L),
                    "agencyJoinedAt" to System.currentTimeMillis()
                ))

                // setValue replaces the whole entry, so re-adding a host resets its counters and
                // marks it active.
                db.child("agents").child(agencyId).child("hosts").child(hostUid)
                    .setValue(mapOf(
                        "displayId" to displayId,
                        "name" to currentName,
                        "joinedAt" to System.currentTimeMillis(),
                        "diamonds" to 0L,
                        "diamondsFromAgency" to 0L,
                        "diamondsFromOutside" to 0L,
                        "diamondsFromPrivate" to 0L,
                        "diamondsUnlocked" to 0L,
                        "micHours" to 0L,
                        "active" to true
                    ))
                    .addOnSuccessListener {
                        android.widget.Toast.makeText(this, "✅ تمت إضافة المضيف " + currentName, android.widget.Toast.LENGTH_SHORT).show()
                        // Reloading runs both passes again, so the new row gets its image and
                        // counters from /users.
                        loadHosts()
                    }
            }
        }
    }

    // نافذة إزالة مضيف
    private fun showRemoveHostDialog() {
        // Same permission guard as the add dialog.
        if (!canManage) { android.widget.Toast.makeText(this, L10n.t("❌ المشرف لا يمكنه إدارة الوكالة"), android.widget.Toast.LENGTH_SHORT).show(); return }
        // Dialog index i maps straight to hosts[i], so the list must not be rebuilt while the
        // dialog is open.
        val list = hosts.map { it.name }.toTypedArray()
        if (list.isEmpty()) { android.widget.Toast.makeText(this, L10n.t("لا يوجد مضيفون"), android.widget.Toast.LENGTH_SHORT).show(); return }
        AlertDialog.Builder(this).setTitle(L10n.t("➖ إزالة مضيف"))
            .setItems(list) { _, i -> removeHost(hosts[i]) }
            .setNegativeButton(L10n.t("إلغاء"), null).show()
    }

    /**
     * Turns the user back into a plain user, zeroes their counters and deletes the agency entry.
     * Only the deletion's outcome is shown to the user.
     */
    private fun removeHost(host: HostInfo) {
        if (!canManage) return
        val hostRef = db.child("users").child(host.uid)
        hostRef.updateChildren(mapOf("userType" to "user", "agentId" to null))
        hostRef.child("diamonds").setValue(0L)
        hostRef.child("diamondsFromAgency").setValue(0L)
        hostRef.child("diamondsFromOutside").setValue(0L)
        hostRef.child("diamondsFromPrivate").setValue(0L)
        hostRef.child("diamondsUnlocked").setValue(0L)
        // Removing the entry drops the host from the next loadHosts, which triggers a redraw.
        db.child("agents").child(agencyId).child("hosts").child(host.uid).removeValue()
            .addOnSuccessListener {
                android.widget.Toast.makeText(this, "✅ تمت إزالة المضيف " + host.name + " وتصفير ألماسه", android.widget.Toast.LENGTH_SHORT).show()
                loadHosts()
            }
            .addOnFailureListener { android.widget.Toast.makeText(this, L10n.t("❌ تعذ\u0651رت إزالة المضيف"), android.widget.Toast.LENGTH_SHORT).show() }
    }

    // المحوّل: عرض عناصر المضيفين في الواجهة
    inner class HostAdapter : RecyclerView.Adapter<HostAdapter.Holder>() {
        /**
         * Inner class, so it uses the activity's layoutInflater and reads the activity's hosts
         * list directly.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            val inflater = layoutInflater
            val view = inflater.inflate(R.layout.item_host, parent, false)
            return Holder(view)
        }
        override fun getItemCount(): Int = hosts.size
        /**
         * Rows show the counters merged by loadHosts, not live values.
         */
        override fun onBindViewHolder(holder: Holder, position: Int) {
            val h = hosts[position]
            holder.name.text = h.name
            holder.id.text = "ID: " + h.displayId
            holder.diamonds.text = h.diamonds.toString() + " 💎"
            holder.stats.text = "وكالة " + h.diamondsFromAgency + " | خارج " + h.diamondsFromOutside + " | خاص " + h.diamondsFromPrivate
            holder.mic.text = "⏱ " + h.micHours + " ساعة | مفكوك " + h.diamondsUnlocked
            // Clears the image first so a recycled row never keeps the previous host's avatar.
            holder.img.setImageDrawable(null)
            if (h.image.isNotEmpty()) {
                try {
                    // The image field holds Base64 bitmap bytes; bad data throws, the empty catch
                    // swallows it, and the row stays blank.
                    val decoded = Base64.decode(h.image, Base64.DEFAULT)
                    val bm = BitmapFactory.decodeByteArray(decoded, 0, decoded.size)
                    holder.img.setImageBitmap(AvatarRenderer.circle(bm))
                } catch (e: Exception) { }
            }
        }
        /**
         * Looks up each row view once when the holder is created, instead of on every bind.
         */
        inner class Holder(v: View) : RecyclerView.ViewHolder(v) {
            val img: ImageView = v.findViewById(R.id.imgHost)
            val name: TextView = v.findViewById(R.id.txtHostName)
            val id: TextView = v.findViewById(R.id.txtHostId)
            val stats: TextView = v.findViewById(R.id.txtHostStats)
            val mic: TextView = v.findViewById(R.id.txtHostMic)
            val diamonds: TextView = v.findViewById(R.id.txtHostDiamonds)
        }
    }

    /**
     * Runs once when the companion is first initialised, registering English text for the Arabic
     * keys; a key must match the string given to L10n.t exactly, including its diacritic code
     * points.
     */
    companion object {
        init {
            L10n.register(mapOf(
                "🔄 بداية فترة جديدة — تم تصفير الإحصائيات" to
                        "🔄 A new period has started — stats were reset",
                "❌ المشرف لا يمكنه إدارة الوكالة" to
                        "❌ The admin cannot manage the agency",
                "المعرف (displayId) للمضيف الجديد" to
                        "The ID (displayId) of the new host",
                "➕ إضافة مضيف" to "➕ Add Host",
                "أدخل معرف المستخدم (مثل A100001). سيتم تصفير ألماسه." to
                        "Enter the user ID (e.g. A100001). Their diamonds will be reset.",
                "إضافة" to "Add",
                "أدخل معرف صحيح" to "Enter a valid ID",
                "إلغاء" to "Cancel",
                "❌ المستخدم غير موجود" to "❌ User not found",
                "❌ الوكيل لا يمكن أن يكون مضيفا\u064b في وكالة أخرى" to
                        "❌ An agent cannot be a host in another agency",
                "❌ هذا المستخدم مضيف بوكالة أخرى" to
                        "❌ This user is already a host in another agency",
                "لا يوجد مضيفون" to "There are no hosts",
                "➖ إزالة مضيف" to "➖ Remove Host"
            ))
        }
    }
}
