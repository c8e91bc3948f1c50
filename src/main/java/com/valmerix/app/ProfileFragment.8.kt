package com.valmerix.app

import android.animation.ValueAnimator
import android.graphics.Bitmap
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.valmerix.rvdb.RvDatabase
import com.valmerix.rvdb.ValueEventListener

class ProfileFragment : Fragment() {

    companion object

    private val db = RvDatabase.getInstance().getReference()

    private lateinit var profileName: TextView

    private var pureDisplayId = ""

    private var myDiamondsWsToolbar = 0L
    private var myUserTypeWsToolbar: String? = null
    private var myAgencyIdWsToolbar: String? = null

    private var nameGlowAnim: ValueAnimator? = null

    private var userListener: ValueEventListener? = null
    private var inboxListener: ValueEventListener? = null
    private var ownedListener: ValueEventListener? = null
    private var activeListener: ValueEventListener? = null

    override fun onDestroyView() {
        nameGlowAnim?.cancel(); nameGlowAnim = null
        VipGlow.clearShader(profileName)
        super.onDestroyView()
        val curUid = AppSession.uid() ?: return
        val curRef = db.child("users").child(curUid)
        ownedListener?.let { curRef.child("store").removeEventListener(it) }
        activeListener?.let { curRef.child("active").removeEventListener(it) }
        inboxListener?.let { curRef.child("inbox").removeEventListener(it) }
        userListener?.let { curRef.removeEventListener(it) }
    }

    // ===== طلب سحب يدوي — بيكتب في withdrawRequests =====
    private fun submitWithdraw(uid: String, diamondAmount: Long) {
        val n = WithdrawEngine.dollarsForWithdraw(diamondAmount)
        val commissionCents = WithdrawEngine.commissionCents(n)
        val hostNetCents = WithdrawEngine.hostNetCents(n)
        PayoutHelper.load(uid) { payout ->
            val reqRef = db.child("withdrawRequests").push()
            val data = mapOf(
                "uid" to uid,
                "displayId" to pureDisplayId,
                "name" to profileName.text.toString(),
                "userType" to myUserTypeWsToolbar,
                "agentId" to myAgencyIdWsToolbar,
                "diamondAmount" to diamondAmount,
                "diamondBalanceAtSubmit" to myDiamondsWsToolbar,
                "dollarAmount" to n,
                "commissionCents" to commissionCents,
                "hostNetCents" to hostNetCents,
                "type" to "diamond",
                "status" to "pending",
                "timestamp" to System.currentTimeMillis()
            ) + payout.toRequestFields()
            reqRef.setValue(data)
                .addOnSuccessListener {
                    db.child("users").child(uid).child("diamonds").setValue(0)
                        .addOnSuccessListener {
                            if (!isAdded) return@addOnSuccessListener
                            WithdrawSuccessDialog.showWithdraw(
                                requireContext(),
                                commissionCents = commissionCents,
                                hostNetCents = hostNetCents
                            )
                        }
                }
                .addOnFailureListener {
                Toast.makeText(
                        requireContext(),
                        L10n.t("حدث خطأ، حاول مرة أخرى."),
                        Toast.LENGTH_LONG
                    ).show()
                }
        }
    }

    // يفتح صندوق الهدايا اللي وصلتلك — كل هدية: اسم/إيموجي/أيام + مين بعتهالك،
    // مع زر "فعّل الآن" لكل واحدة.
    private fun showInboxDialog() {
        val uid = AppSession.uid() ?: return
        db.child("users").child(uid).child("inbox").get().addOnSuccessListener { snap ->
            val layout = android.widget.LinearLayout(requireContext()).apply {
                orientation = android.widget.LinearLayout.VERTICAL
                setPadding(16, 8, 16, 8)
            }
            var hasAny = false
            snap.children.sortedByDescending { (it.child("timestamp").value as? Number)?.toLong() ?: 0L }.forEach { child ->
                val key = child.key ?: return@forEach
                if (child.child("activated").value?.toString()?.toBoolean() == true) return@forEach
                hasAny = true
                val gName = child.child("name").value?.toString() ?: L10n.t("هدية")
                val gEmoji = child.child("emoji").value?.toString() ?: "🎁"
                val gDays = (child.child("days").value as? Number)?.toLong() ?: 0L
                val gCategory = child.child("category").value?.toString() ?: ""
                val gItemId = child.child("itemId").value?.toString() ?: ""
                val gFrom = child.child("from").value?.toString() ?: L10n.t("المالك")
                val row = android.widget.LinearLayout(requireContext()).apply {
                    orientation = android.widget.LinearLayout.HORIZONTAL
                    gravity = android.view.Gravity.CENTER_VERTICAL
                    setPadding(0, 6, 0, 6)
                }
                val info = android.widget.TextView(requireContext()).apply {
                    text = "$gEmoji $gName\nمن: $gFrom — $gDays يوم"
                    setTextColor(android.graphics.Color.WHITE)
                    textSize = 14f
                    layoutParams = android.widget.LinearLayout.LayoutParams(0, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                }
                val btn = android.widget.Button(requireContext()).apply {
                    text = L10n.t("فعّل الآن ✓")
                    setOnClickListener { activateInboxGift(key, gCategory, gItemId, gName, gDays) }
                }
                row.addView(info)
                row.addView(btn)
                layout.addView(row)
            }
            if (!hasAny) {
                layout.addView(android.widget.TextView(requireContext()).apply {
                    text = L10n.t("ما عندك هدايا واصلة 🎁")
                    setTextColor(android.graphics.Color.parseColor("#888888"))
                    textSize = 14f
                    gravity = android.view.Gravity.CENTER
                    setPadding(0, 10, 0, 10)
                })
            }
            AlertDialog.Builder(requireContext())
                .setTitle(L10n.t("🎁 صندوق الهدايا"))
                .setMessage(L10n.t("فعّلها لتظهر في متجرك وبروفايلك — أو اتركها هنا على كيفك"))
                .setView(layout)
                .setPositiveButton(L10n.t("إغلاق"), null)
                .show()
        }
    }

    private fun activateInboxGift(giftKey: String, category: String, itemId: String, name: String, days: Long) {
        val uid = AppSession.uid() ?: return
        val durationMs = days.coerceIn(1L, 600L) * 24L * 3600L * 1000L
        val userRef = db.child("users").child(uid)
        userRef.child("store").child(category).child(itemId).get()
            .addOnSuccessListener { existingSnap ->
                val existingExpiry = (existingSnap.child("expiryTimestamp").value as? Number)?.toLong() ?: 0L
                val now = System.currentTimeMillis()
                val newExpiry = if (existingExpiry > now) existingExpiry + durationMs else now + durationMs
                // نكتب الاشتراك في المتجر + نحذفه من صندوق الهدايا
                userRef.child("store").child(category).child(itemId).setValue(mapOf(
                    "id" to itemId,
                    "name" to name,
                    "expiryTimestamp" to newExpiry,
                    "isEquipped" to false
                )).addOnSuccessListener {
                    userRef.child("inbox").child(giftKey).removeValue()
                    Toast.makeText(
                        requireContext(),
                        "🎁 \"$name\" فعّلت",
                        Toast.LENGTH_SHORT
                    ).show()
                    showInboxDialog()
                }
            }
    }

    private fun avatarFromCache(uid: String): Bitmap? = null

}
