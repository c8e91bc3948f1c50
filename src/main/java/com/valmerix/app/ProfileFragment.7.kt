package com.valmerix.app

import android.content.Intent
import android.graphics.Color
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.valmerix.rvdb.RvDatabase

class ProfileFragment : Fragment() {

    private var myDiamondsWsToolbar: Long  = 0L

    // ── متجر ────────────────────────────────────────────────────────────────
    // (category, item, expiry)
    private val ownedItems  = mutableListOf<Triple<String, StoreItem, Long>>()
    private val activeIds   = mutableSetOf<String>()
    val db                = RvDatabase.instance.reference

    private lateinit var llStoreItems: LinearLayout

private fun buildStoreRows() {
        // Rows are cleared first, so each call redraws the whole list instead of appending to it.
        llStoreItems.removeAllViews()
        // ترتيب حسب ترتيب الفئات في المتجر
        val order = StoreRepository.categories.map { it.key }
        // sortedBy is stable, so items keep their owned order within a category. A category
        // missing from StoreRepository.categories has index -1 and sorts before all others.
        val sorted = ownedItems.sortedBy { order.indexOf(it.first) }
        // With no owned items, a single hint line replaces the list.
        if (sorted.isEmpty()) {
            val tv = TextView(requireContext()).apply {
                text      = L10n.t("ما عندك عناصر — اشتري من المتجر 🛍️")
                setTextColor(Color.parseColor("#888888"))
                textSize  = 13f
                gravity   = Gravity.CENTER
                setPadding(0, 8, 0, 8)
            }
            llStoreItems.addView(tv)
            return
        }
        val inflater = LayoutInflater.from(requireContext())
        for ((cat, item, expiry) in sorted) {
            val row = inflater.inflate(R.layout.item_profile_store, llStoreItems, false)
            row.findViewById<TextView>(R.id.tvPSEmoji).text     = item.emoji
            row.findViewById<TextView>(R.id.tvPSName).text      = item.name
            row.findViewById<TextView>(R.id.tvPSRemaining).text = remainingLabel(expiry)

            // Active items are keyed as "category:itemId". Rows for active items offer
            // deactivation instead of activation.
            val isActive = activeIds.contains("$cat:${item.id}")
            val btn      = row.findViewById<TextView>(R.id.tvPSActivate)
            if (isActive) {
                btn.text        = L10n.t("⏹ إيقاف التفعيل")
                btn.setTextColor(Color.parseColor("#FF5252"))
                btn.isClickable = true
                btn.setOnClickListener {
                    // With no signed-in uid the tap is ignored.
                    val myUid = AppSession.uid() ?: return@setOnClickListener
                    // Deactivating deletes users/<uid>/active/<category>/<itemId>.
                    db.child("users").child(myUid).child("active").child(cat).child(item.id)
                        .removeValue()
                        .addOnSuccessListener {
                            // The key is removed before the rebuild, so the row redraws with the
                            // activate button.
                            activeIds.remove("$cat:${item.id}")
                            buildStoreRows()
                            if (cat == "badges")
                                Toast.makeText(requireContext(),
                                    L10n.t("${item.emoji} تم إيقاف الشارة"), Toast.LENGTH_SHORT).show()
                        }
                        .addOnFailureListener { Toast.makeText(requireContext(), "${L10n.t("فشل")}: ${it.message}", Toast.LENGTH_LONG).show() }
                }
            } else {
                btn.text        = L10n.t("فعّل")
                btn.setTextColor(Color.parseColor("#FF9800"))
                btn.isClickable = true
                btn.setOnClickListener {
                    val myUid = AppSession.uid() ?: return@setOnClickListener
                    StoreRepository.activate(
                        ownerRef = db.child("users").child(myUid), item = item
                    ) { error ->
                        if (error == null) {
                            Toast.makeText(requireContext(),
                                L10n.t("${item.emoji} ${item.name} ${L10n.t("تم تفعيلها!")}"), Toast.LENGTH_SHORT).show()
                        } else {
                            Toast.makeText(requireContext(), "${L10n.t("فشل")}: $error", Toast.LENGTH_LONG).show()
                        }
                    }
                }
            }
            llStoreItems.addView(row)
        }
    }

    private lateinit var payoutLauncher: ActivityResultLauncher<Intent>
    private var pendingWithdrawAmount = 0L
    var myAgencyIdWsToolbar: String? = null
    var myUserTypeWsToolbar: String? = null

    private fun openAgencyManagement() {
        val myUid = AppSession.uid() ?: return
        db.child("users").child(myUid).get()
            .addOnSuccessListener { snap ->
                val type       = snap.child("userType").value?.toString() ?: "user"
                val wsEligible = RankEngine.canOpenAgencies(snap)
                // Branch order matters. An eligible agent gets both choices. A non-eligible agent
                // goes straight to their agency. An eligible non-agent can only open a new agency.
                // Anyone else gets nothing.
                when {
                    type == "agent" && wsEligible -> {
                        val agentId    = snap.child("agentId").value?.toString() ?: ""
                        val options    = arrayOf(L10n.t("🏢 إدارة وكالتي"), L10n.t("📝 فتح وكالة جديدة"))
                        AlertDialog.Builder(requireContext())
                            .setTitle(L10n.t("الوكالات"))
                            .setItems(options) { _, which ->
                                when (which) {
                                    0 -> {
                                        // Choosing "manage" does nothing when agentId is missing.
                                        if (agentId.isNotEmpty()) {
                                            val intent = Intent(requireContext(), AgencyActivity::class.java)
                                            intent.putExtra("agencyId",  agentId)
                                            intent.putExtra("displayId", snap.child("displayId").value?.toString() ?: "")
                                            startActivity(intent)
                                        }
                                    }
                                    1 -> startActivity(Intent(requireContext(), OpenAgencyActivity::class.java))
                                }
                            }.show()
                    }
                    type == "agent" -> {
                        val displayId     = snap.child("displayId").value?.toString() ?: ""
                        // An agent without a displayId is not sent anywhere.
                        if (displayId.isEmpty()) return@addOnSuccessListener
                        val intent = Intent(requireContext(), AgencyActivity::class.java)
                        // When agentId is missing, displayId stands in as the agency id.
                        intent.putExtra("agencyId",  snap.child("agentId").value?.toString() ?: displayId)
                        intent.putExtra("displayId", displayId)
                        startActivity(intent)
                    }
                    wsEligible -> {
                        startActivity(Intent(requireContext(), OpenAgencyActivity::class.java))
                    }
                    else -> Unit
                }
            }
    }

    private fun showWithdrawDialog() {
        val myUid = AppSession.uid() ?: return

        // فحص طلب سحب معلق
        db.child("users").child(myUid).child("pendingWithdraw").get()
            .addOnSuccessListener { pendSnap ->
                val hasPending = pendSnap.value?.toString()?.toBoolean() == true
                if (hasPending) {
                    val msg = L10n.t("⏳ عندك طلب سحب قيد المعالجة — لن تستطيع إرسال آخر حتى يعالجه المالك (أو يُرسل لك المبلغ)")
                    // نحاول نجلب حالة الطلب لإعطاء معلومة أدق
                    db.child("withdrawRequests").get().addOnSuccessListener { snap ->
                        var shown = false
                        // The first request for this user with a recognised status decides the
                        // message. Other statuses, and approved requests with no payment method,
                        // are skipped. If nothing matches, or the read fails, the generic pending
                        // message is shown.
                        for (child in snap.children) {
                            val r = child.getValue(WithdrawRequest::class.java) ?: continue
                            if (r.userId != myUid) continue
                            if (r.status == "pending") {
                                Toast.makeText(requireContext(), msg, Toast.LENGTH_LONG).show()
                                shown = true; break
                            }
                            if (r.status == "approved" && r.paymentMethod.isNotEmpty()) {
                                Toast.makeText(requireContext(),
                                    "✅ تم إرسال المبلغ عبر ${r.paymentMethod}: ${r.senderNumber}",
                                    Toast.LENGTH_LONG).show()
                                shown = true; break
                            }
                            if (r.status == "rejected") {
                                val reason = r.note.ifEmpty { "بدون سبب" }
                                Toast.makeText(requireContext(), "❌ تم رفض الطلب: $reason", Toast.LENGTH_LONG).show()
                                shown = true; break
                            }
                        }
                        if (!shown) Toast.makeText(requireContext(), msg, Toast.LENGTH_LONG).show()
                    }.addOnFailureListener {
                        Toast.makeText(requireContext(), msg, Toast.LENGTH_LONG).show()
                    }
                    return@addOnSuccessListener
                }
                // لا يوجد طلب معلق → افتح نموذج السحب
                openWithdrawForm(myUid)
            }.addOnFailureListener {
                // read failures are ignored
            }
    }

    /** نموذج السحب — يُستدعى بعد التأكد من عدم وجود طلب معلق */
    fun openWithdrawForm(uid: String) {
        // The user is read again here, so the balance checked is the one at the moment the form
        // opens.
        db.child("users").child(uid).get().addOnSuccessListener { snap ->
            val userType   = snap.child("userType").value?.toString() ?: "user"
            // A missing or non-numeric balance reads as 0, which always fails the minimum.
            val diamonds   = snap.child("diamonds").value?.toString()?.toLongOrNull() ?: 0L
            val agencyId   = snap.child("agentId").value?.toString() ?: ""

            // These fields are updated before the minimum check, so they refresh even when the
            // form is refused.
            myUserTypeWsToolbar = userType
            myDiamondsWsToolbar = diamonds
            myAgencyIdWsToolbar = agencyId

            // الحد الأدنى: 250,000 ماسة = 5$
            val diamondMinimum = 250_000L
            if (diamonds < diamondMinimum) {
                Toast.makeText(requireContext(),
                    L10n.t("الحد الأدنى للسحب 250,000 ألماسة = 5$"),
                    Toast.LENGTH_LONG).show()
                return@addOnSuccessListener
            }

            // شرح أسعار السحب
            val info = android.widget.TextView(requireContext()).apply {
                text = "رصيدك: $diamonds 💎\nكل 250,000 ألماسة = 5$\nالحد الأدنى: 250,000 💎"
                setTextColor(android.graphics.Color.parseColor("#FFD700"))
                textSize = 14f
                setPadding(16, 8, 16, 8)
            }
            val input = EditText(requireContext()).apply {
                hint      = L10n.t("عدد الألماس (مثال: ${diamondMinimum})")
                inputType = android.text.InputType.TYPE_CLASS_NUMBER
                setText(diamondMinimum.toString())
            }
            val layout = LinearLayout(requireContext()).apply {
                orientation = LinearLayout.VERTICAL
                addView(info)
                addView(input)
            }
            AlertDialog.Builder(requireContext())
                .setTitle(L10n.t("💸 طلب سحب ألماس"))
                .setView(layout)
                .setPositiveButton(L10n.t("💎 إرسال الطلب")) { _, _ ->
                    val amount = input.text.toString().trim().toLongOrNull() ?: 0L
                    if (amount < diamondMinimum) {
                        Toast.makeText(requireContext(),
                            L10n.t("أدخل عدد ألماس صحيح (250,000 على الأقل)"),
                            Toast.LENGTH_SHORT).show(); return@setPositiveButton
                    }
                    if (amount > diamonds) {
                        Toast.makeText(requireContext(),
                            "❌ رصيدك غير كافٍ (عندك $diamonds 💎)", Toast.LENGTH_SHORT).show(); return@setPositiveButton
                    }
                    // تقريب للأسفل لأقرب مضاعف لـ diamondMinimum
                    val units = amount / diamondMinimum
                    // Rounds down to a whole multiple of 250,000. For example, 600,000 gives 2
                    // units, so 500,000 is requested. The checks above guarantee the result is at
                    // least 250,000 and never more than the balance.
                    val roundedAmount = units * diamondMinimum

                    // The amount is kept on the fragment rather than put in the intent.
                    // PayoutActivity only receives the uid.
                    pendingWithdrawAmount = roundedAmount
                    payoutLauncher.launch(
                        Intent(requireContext(), PayoutActivity::class.java)
                            .putExtra("uid", uid)
                    )
                }
                .setNegativeButton(L10n.t("إلغاء"), null)
                .show().setCanceledOnTouchOutside(false)
        }
    }

}
