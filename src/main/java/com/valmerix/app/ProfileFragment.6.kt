package com.valmerix.app

import android.graphics.Color
import android.text.InputType
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.valmerix.app.rv.RvHttp
import com.valmerix.app.rv.RvJson
import com.valmerix.rvdb.DataSnapshot
import com.valmerix.rvdb.DatabaseError
import com.valmerix.rvdb.MutableData
import com.valmerix.rvdb.RvDatabase
import com.valmerix.rvdb.Transaction

class ProfileFragment : Fragment() {

    private lateinit var profileId: TextView
    private var pureDisplayId: String = "" // الآيدي الأصلي (قبل التحويل لآيدي مزخرف)
    private var lastActive: Map<String, String> = emptyMap()

    // المخزون المملوك ({category}/{id} = expiresAt)
    private val ownedItems = ArrayList<Triple<String, StoreItem, Long>>()

    val db = RvDatabase.getInstance().reference

    private var currentDiamonds = 0L

    // ===== فكّ الأماس إلى كونز =====
    // الوحدة 50000 ماس = 40000 كونز

    private fun showUncashDialog() {
        val s = AppSession.uid() ?: return
        if (currentDiamonds < 50_000) {
            AlertDialog.Builder(requireContext())
                .setTitle(L10n.t("💎 فكّ الألماس"))
                .setMessage("ما عندك الحد الأدنى! الحد الأدنى 50,000 ألماسة = 40,000 كونزة.\nرصيدك الحالي: $currentDiamonds 💎")
                .setPositiveButton(L10n.t("حسناً"), null).show()
            return
        }
        val input = EditText(requireContext()).apply {
            hint = L10n.t("عدد الألماس (الحد الأدنى 50000)"); inputType = InputType.TYPE_CLASS_NUMBER
        }
        AlertDialog.Builder(requireContext())
            .setTitle(L10n.t("💎 فكّ الألماس"))
            .setMessage("كل 50,000 ألماسة = 40,000 كونزة 🪙\nرصيدك الحالي: $currentDiamonds 💎")
            .setView(input)
            .setPositiveButton(L10n.t("تحويل")) { _, _ ->
                val amount = input.text.toString().trim().toLongOrNull()
                if (amount == null || amount < 50_000) {
                    Toast.makeText(requireContext(), L10n.t("أدخل كمية صحيحة (50,000 على الأقل)"), Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                val coins = (amount / 50_000) * 40_000
                uncashDiamonds(s, amount, coins)
            }
            .setNegativeButton(L10n.t("إلغاء"), null).show()
    }

    private fun uncashDiamonds(uid: String, diamondAmount: Long, coinReward: Long) {
        db.child("users").child(uid).runTransaction(object : Transaction.Handler {
            override fun doTransaction(cd: MutableData): Transaction.Result {
                val user = cd.value as? MutableMap<String, Any?>
                    ?: return Transaction.abort()
                val diamonds = (user["diamonds"] as? Number)?.toLong() ?: 0L
                if (diamonds < diamondAmount) return Transaction.abort() // رصيد غير كافٍ
                user["diamonds"] = diamonds - diamondAmount
                val coins = (user["coins"] as? Number)?.toLong() ?: 0L
                user["coins"] = coins + coinReward
                cd.value = user
                return Transaction.success(cd)
            }
            override fun onComplete(error: DatabaseError?, committed: Boolean, snap: DataSnapshot) {
                requireActivity().runOnUiThread {
                    if (committed) {
                        currentDiamonds -= diamondAmount
                        Toast.makeText(requireContext(), "✅ حُوّل $diamondAmount 💎 إلى $coinReward 🪙", Toast.LENGTH_LONG).show()
                    } else if (currentDiamonds < diamondAmount) {
                        Toast.makeText(requireContext(), "الأماس لم يكن متوفراً", Toast.LENGTH_SHORT).show()
                    } else {
                        Toast.makeText(requireContext(), "فشل التحويل", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        })
    }

    // ===== تحويل الكونز (تطبيق الوكيل) =====
    // يظهر فقط للمستخدمين المفعَّلين كوكلاء شحن (isAgent).
    // يحوّل كونز من رصيد الوكيل إلى رصيد مستخدم آخر عبر ID مزخرف 7 أرقام.

    private fun showAgentSendDialog() {
        val uid = AppSession.uid() ?: return
        // تحقّق من isAgent:true من قاعدة البيانات
        db.child("users").child(uid).child("isAgent").get().addOnSuccessListener {
            if (it.value?.toString()?.toBoolean() != true) {
                Toast.makeText(requireContext(), L10n.t("❌ أنت لست وكيل شحن"), Toast.LENGTH_SHORT).show()
                return@addOnSuccessListener
            }
            db.child("users").child(uid).child("agentWallet").get().addOnSuccessListener { wallet ->
                    val balance = (wallet.child("balance").value as? Number)?.toLong() ?: 0L
                    val view = layoutInflater.inflate(R.layout.dialog_agent_send, null)
                    view.findViewById<TextView>(R.id.agentBalance).text = "رصيدك: $balance 🪙"

                    AlertDialog.Builder(requireContext())
                        .setTitle("💸 تحويل كونز")
                        .setView(view)
                        .setPositiveButton(L10n.t("إرسال")) { _, _ ->
                            val target = view.findViewById<EditText>(R.id.agentTarget).text.toString().trim()
                            val amount = view.findViewById<EditText>(R.id.agentAmount).text.toString().trim().toLongOrNull()
                            if (target.length != 7 || !target.all { c -> c.isDigit() } || amount == null || amount <= 0) {
                                Toast.makeText(requireContext(), "ID مستهدف 7 أرقام + مبلغ أكبر من صفر", Toast.LENGTH_SHORT).show()
                                return@setPositiveButton
                            }
                            agentSendCoins(target, amount)
                        }
                        .setNegativeButton(L10n.t("إلغاء"), null).show()
            }
        }
    }

    fun agentSendCoins(targetDisplayId: String, amount: Long) {
        val opId = java.util.UUID.randomUUID().toString()
        val body = RvJson.stringify(mapOf("to" to targetDisplayId, "amount" to amount, "op_id" to opId))
        RvHttp.asyncResult(
            {
                RvHttp.postJson(
                    "https://functions.example/agentSendCoins",
                    body,
                )
            },
            { resp ->
                if (!resp.ok) {
                    val err = jsonError(resp.body) ?: "فشل التحويل"
                    Toast.makeText(requireContext(), "❌ $err", Toast.LENGTH_LONG).show()
                    return@asyncResult
                }
                val data = jsonObj(resp.body)
                val balanceAfter = jsonLong(data, "coins_after")
                Toast.makeText(
                    requireContext(),
                    "✅ أرسلت $amount 🪙 إلى $targetDisplayId\nرصيده الآن: $balanceAfter 🪙",
                    Toast.LENGTH_LONG,
                ).show()
                val refStatus = (data?.get("referral") as? Map<*, *>)?.get("status")?.toString()
                if (refStatus == "paid") {
                    Toast.makeText(requireContext(), "🎁 مكافأة الدعوة 5000 🪙 أُضيفت للداعي", Toast.LENGTH_LONG).show()
                } else if (refStatus == "pending") {
                    Toast.makeText(requireContext(), "🎁 مكافأة الدعوة 5000 🪙 معلّقة حتى تعبئة بنك الدعوات", Toast.LENGTH_LONG).show()
                }
            },
            { e -> Toast.makeText(requireContext(), "❌ ${e.message ?: "تعذّر الاتصال"}", Toast.LENGTH_LONG).show() },
        )
    }

    private fun jsonObj(text: String): Map<*, *>? = try {
        RvJson.parse(text) as? Map<*, *>
    } catch (e: Exception) {
        null
    }

    private fun jsonLong(m: Map<*, *>?, key: String): Long = when (val v = m?.get(key)) {
        is Number -> v.toLong()
        is String -> v.toLongOrNull() ?: 0L
        else -> 0L
    }

    private fun jsonError(text: String): String? =
        (jsonObj(text)?.get("error") as? String)?.takeIf { it.isNotBlank() }

    // ===== عرض ومعاينة المخزون =====
    fun refreshOwnedStore(snap: DataSnapshot) {
        val now = System.currentTimeMillis()
        ownedItems.clear()
        for (cat in snap.children) {
            val category = cat.key ?: continue
            for (c in cat.children) {
                val id = c.key ?: continue
                val expiresAt = (c.value as? Number)?.toLong() ?: 0L
                if (expiresAt <= now) continue // منتهٍ — يختفي تلقائياً
                // معرّف غير معروف في StoreRepository → استخدم غلاف عام
                val item = StoreRepository.itemById(id) ?: StoreItem(id, category, id.replace('_', ' '), "🛍️", 0, 0)
                ownedItems.add(Triple(category, item, expiresAt))
            }
        }
        buildStoreRows()
    }

    private fun remainingLabel(expiresAt: Long): String {
        val ms = expiresAt - System.currentTimeMillis()
        if (ms <= 0) return L10n.t("منتهي")
        val days = ms / 86_400_000L
        val hours = ms / 3_600_000L
        return when {
            days >= 1 -> L10n.t("⏳ المتبقي: %1\$s يوم", days.toString())
            hours >= 1 -> L10n.t("⏳ المتبقي: %1\$s ساعة", hours.toString())
            else -> L10n.t("⏳ أقل من ساعة")
        }
    }

    private fun renderProfileId() {
        val id = StoreRepository.displayIdOverride(pureDisplayId, lastActive)
        profileId.text = "ID: $id"
        val c = StoreRepository.specialIdColor(lastActive)
        profileId.setTextColor(if (c != 0) c else Color.parseColor("#B6C2D9"))
    }

}
