/*
 * Builds the settings tab: onViewCreated labels four buttons through L10n and wires each one to a
 * handler. The language handler flips the saved language and recreates the activity. The other
 * three handlers each read the RvDatabase tree once with get() and pass the result to showUsers or
 * showMessage. Those two open an AlertDialog only while the fragment is still added, and a failed
 * load ends in toastFailed. The companion registers the Arabic-to-English pairs with L10n when the
 * class is initialized, so L10n.t can translate the keys used below.
 */
package com.valmerix.app

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.valmerix.rvdb.DataSnapshot
import com.valmerix.rvdb.RvDatabase

// تبويب الإعدادات: تبديل اللغة، كبار الداعمين، وكلاء الشحن، مكافأة الوكالة
class SettingsFragment : Fragment(R.layout.fragment_settings) {

    /**
     * Keys must match the Arabic strings passed to L10n.t exactly, including the %d, %s and %%
     * patterns. A key changed here must also change at its call site.
     */
    companion object { init { L10n.register(mapOf(
        "الإعدادات" to "Settings",
        "🌐 اللغة: العربية" to "🌐 Language: English",
        "كبار الداعمين" to "Top supporters",
        "وكلاء الشحن" to "Charge agents",
        "مكافأة الوكالة" to "Agency reward",
        "لا توجد نتائج" to "No results",
        "فشل التحميل" to "Failed to load",
        "إغلاق" to "Close",
        "مكافأة الوكالة لأصحاب الوكالات فقط" to "The agency reward is for agency owners only",
        "🏢 عمولة الوكالة %d%% من كل سحب لمضيفيها" to "🏢 The agency earns %d%% of each withdrawal of its hosts",
        "💰 عمولتك من المضيفين: %s" to "💰 Your commission from hosts: %s",
        "تُسلَّم يوم 1 أو 16 الساعة 12" to "Paid on day 1 or 16 at 12:00",
    )) } }

    /**
     * This is a getter, so each use calls RvDatabase.getInstance().reference again instead of
     * holding one reference.
     */
    private val db get() = RvDatabase.getInstance().reference

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.txt_settings_title).text = L10n.t("الإعدادات")
        view.findViewById<Button>(R.id.btn_language_toggle).apply {
            text = L10n.t("🌐 اللغة: العربية")
            setOnClickListener { toggleLanguage() }
        }
        view.findViewById<Button>(R.id.btn_top_supporters).apply {
            text = L10n.t("كبار الداعمين"); setOnClickListener { showTopSupporters() }
        }
        view.findViewById<Button>(R.id.btn_charge_agents).apply {
            text = L10n.t("وكلاء الشحن"); setOnClickListener { showChargeAgents() }
        }
        view.findViewById<Button>(R.id.btn_agency_reward).apply {
            text = L10n.t("مكافأة الوكالة"); setOnClickListener { showAgencyReward() }
        }
    }

    // Saves the other language, switches L10n and the resources, and rebuilds the screens in it.
    private fun toggleLanguage() {
        val act = requireActivity()
        // Only "en" maps to "ar", so any other stored value switches to English.
        val lang = if (LanguageManager.get(act) == "en") "ar" else "en"
        LanguageManager.set(act, lang)
        // L10n, the application context and the activity all get the new language before
        // recreate() rebuilds the activity and this fragment.
        L10n.setEn(lang == "en")
        LanguageManager.applyNow(act.applicationContext)
        LanguageManager.applyNow(act)
        act.recreate()
    }

    // The users who sent the most support (users/{uid}/supportSent, raised by every gift sent).
    private fun showTopSupporters() {
        // Asks for the last 20 users in supportSent order, then sorts them descending locally.
        // Users whose value is zero or not a number are dropped, so the dialog can list fewer than
        // 20. Amounts are grouped per the default locale, e.g. 1500 shows as "1,500" in English.
        db.child("users").orderByChild("supportSent").limitToLast(20).get()
            .addOnSuccessListener { snap ->
                val rows = snap.children.map { it to longOf(it.child("supportSent").value) }
                    .filter { it.second > 0 }
                    .sortedByDescending { it.second }
                    .mapIndexed { i, (u, sent) -> u to "${i + 1}. ${label(u)} — 💰 ${"%,d".format(sent)}" }
                showUsers(L10n.t("كبار الداعمين"), rows)
            }
            .addOnFailureListener { toastFailed() }
    }

    // Coin charging agents: users with isAgent, who send coins from their agent wallet.
    private fun showChargeAgents() {
        db.child("users").orderByChild("isAgent").equalTo(true).get()
            .addOnSuccessListener { snap -> showUsers(L10n.t("وكلاء الشحن"), snap.children.map { it to "🛡️ ${label(it)}" }) }
            .addOnFailureListener { toastFailed() }
    }

    // An agency owner's reward: the commission on the hosts' withdrawals that awaits the next payday
    // (agents/{agencyId}/pendingCommissionCents).
    private fun showAgencyReward() {
        // With no signed-in uid, nothing is shown.
        val uid = AppSession.uid() ?: return
        db.child("users").child(uid).get().addOnSuccessListener { me ->
            val agencyId = me.child("agentId").value?.toString().orEmpty()
            // Both userType "agent" and a non-empty agentId are required, because agentId is the
            // key under agents/ that holds the commission.
            if (me.child("userType").value?.toString() != "agent" || agencyId.isEmpty()) {
                showMessage(L10n.t("مكافأة الوكالة"), L10n.t("مكافأة الوكالة لأصحاب الوكالات فقط"))
                return@addOnSuccessListener
            }
            db.child("agents").child(agencyId).child("pendingCommissionCents").get()
                .addOnSuccessListener { s ->
                    val cents = s.value?.toString()?.toLongOrNull() ?: 0L
                    // The percent and the dollar text come from WithdrawEngine, so this dialog
                    // follows whatever COMMISSION_PERCENT and formatDollars define.
                    showMessage(L10n.t("مكافأة الوكالة"), L10n.t("🏢 عمولة الوكالة %d%% من كل سحب لمضيفيها", WithdrawEngine.COMMISSION_PERCENT) +
                        "\n" + L10n.t("💰 عمولتك من المضيفين: %s", WithdrawEngine.formatDollars(cents)) +
                        "\n" + L10n.t("تُسلَّم يوم 1 أو 16 الساعة 12"))
                }
                .addOnFailureListener { toastFailed() }
        }.addOnFailureListener { toastFailed() }
    }

    /**
     * Falls back to displayId when the name is blank. For example, a blank name with displayId
     * "42" gives "42 (ID: 42)", and a missing displayId gives the bare name, which may be empty.
     */
    private fun label(u: DataSnapshot): String {
        val did = u.child("displayId").value?.toString().orEmpty()
        val name = u.child("name").value?.toString().orEmpty().ifBlank { did }
        return if (did.isBlank()) name else "$name (ID: $did)"
    }

    /**
     * Numbers convert directly, and strings parse as doubles and are truncated, e.g. "12.9" gives
     * 12. Null or unparsable input gives 0, which the top-supporter filter then drops.
     */
    private fun longOf(v: Any?): Long = (v as? Number)?.toLong() ?: v?.toString()?.toDoubleOrNull()?.toLong() ?: 0L

    // A tap on a row opens that user's profile.
    private fun showUsers(title: String, rows: List<Pair<DataSnapshot, String>>) {
        // Database callbacks can arrive after the fragment is detached, and requireContext() would
        // throw then, so the dialog is skipped.
        if (!isAdded) return
        if (rows.isEmpty()) { showMessage(title, L10n.t("لا توجد نتائج")); return }
        AlertDialog.Builder(requireContext())
            .setTitle(title)
            .setItems(rows.map { it.second }.toTypedArray()) { _, i ->
                val u = rows[i].first
                // Index i lines up with rows because the items array is built from rows in the
                // same order. The user key and displayId go to OtherProfileActivity as extras.
                startActivity(Intent(requireContext(), OtherProfileActivity::class.java)
                    .putExtra("otherUid", u.key)
                    .putExtra("otherDisplayId", u.child("displayId").value?.toString().orEmpty()))
            }
            .setNegativeButton(L10n.t("إغلاق"), null)
            .show()
    }

    private fun showMessage(title: String, msg: String) {
        if (!isAdded) return
        AlertDialog.Builder(requireContext()).setTitle(title).setMessage(msg)
            .setNegativeButton(L10n.t("إغلاق"), null).show()
    }

    private fun toastFailed() {
        if (isAdded) Toast.makeText(requireContext(), L10n.t("فشل التحميل"), Toast.LENGTH_SHORT).show()
    }
}
