package com.valmerix.app

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.valmerix.app.rv.RvHttp
import com.valmerix.app.rv.RvJson
import com.valmerix.rvdb.DataSnapshot
import com.valmerix.rvdb.DatabaseError
import com.valmerix.rvdb.DatabaseReference
import com.valmerix.rvdb.RvDatabase
import com.valmerix.rvdb.ValueEventListener

/**
 * دعوة الأصدقاء. The invite code is the user's displayId (users/{uid}/displayId), which a new user
 * types at registration or here; the server links them through /economy/invite/apply and records
 * each invitee under invites/{inviterUid}/{inviteeUid} = {status, reward}: "pending" while the
 * 5000-coin reward waits for the invites bank, "paid" once it is credited.
 */
class InviteActivity : AppCompatActivity() {

    companion object {
        init {
            L10n.register(mapOf(
                "كود الدعوة: %1\$s" to "Invite code: %1\$s",
                "حمّل %1\$s واكتب كود الدعوة %2\$s عند التسجيل 🎁" to
                    "Get %1\$s and enter invite code %2\$s when you sign up 🎁",
                "تم نسخ الكود" to "Code copied",
                "👥 المدعوون: %1\$s" to "👥 Invited: %1\$s",
                "⏳ مكافآت معلّقة: %1\$s" to "⏳ Pending rewards: %1\$s",
                "🪙 أرباح الدعوات: %1\$s" to "🪙 Invite earnings: %1\$s",
                "أدخل كود الدعوة" to "Enter an invite code",
                "✅ تم تسجيل كود الدعوة" to "✅ Invite code saved",
                "⚠️ كود الدعوة غير صحيح" to "⚠️ Invalid invite code",
                "تعذّر الاتصال" to "Could not connect"
            ))
        }
    }

    private val db: DatabaseReference = RvDatabase.getInstance().reference
    private lateinit var tvCode: TextView
    private lateinit var tvLink: TextView
    private lateinit var tvApplyStatus: TextView
    private lateinit var tvInvited: TextView
    private lateinit var tvPending: TextView
    private lateinit var tvEarnings: TextView
    private lateinit var etApplyCode: EditText
    private var code = ""
    private var invitesRef: DatabaseReference? = null
    private var invitesListener: ValueEventListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_invite)
        val uid = AppSession.uid() ?: run { finish(); return }

        tvCode = findViewById(R.id.tvCode)
        tvLink = findViewById(R.id.tvLink)
        tvApplyStatus = findViewById(R.id.tvApplyStatus)
        tvInvited = findViewById(R.id.tvInvited)
        tvPending = findViewById(R.id.tvPending)
        tvEarnings = findViewById(R.id.tvEarnings)
        etApplyCode = findViewById(R.id.etApplyCode)

        showCode(AppSession.displayId().orEmpty())
        db.child("users").child(uid).child("displayId").get().addOnSuccessListener { s ->
            s.value?.toString()?.let { showCode(it) }
        }

        findViewById<Button>(R.id.btnCopyCode).setOnClickListener {
            getSystemService(ClipboardManager::class.java)
                .setPrimaryClip(ClipData.newPlainText("invite", code))
            Toast.makeText(this, L10n.t("تم نسخ الكود"), Toast.LENGTH_SHORT).show()
        }
        findViewById<Button>(R.id.btnShare).setOnClickListener {
            val send = Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, tvLink.text.toString())
            startActivity(Intent.createChooser(send, null))
        }
        findViewById<Button>(R.id.btnApply).setOnClickListener { applyCode() }

        val ref = db.child("invites").child(uid)
        val l = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                var pending = 0
                var earned = 0L
                for (c in snapshot.children) {
                    when (c.child("status").value?.toString()) {
                        "pending" -> pending++
                        "paid" -> earned += c.child("reward").value?.toString()?.toLongOrNull() ?: 0L
                    }
                }
                tvInvited.text = L10n.t("👥 المدعوون: %1\$s", snapshot.children.count())
                tvPending.text = L10n.t("⏳ مكافآت معلّقة: %1\$s", pending)
                tvEarnings.text = L10n.t("🪙 أرباح الدعوات: %1\$s", earned)
            }
            override fun onCancelled(error: DatabaseError) {}
        }
        ref.addValueEventListener(l)
        invitesRef = ref; invitesListener = l
    }

    private fun showCode(displayId: String) {
        code = displayId.trim().uppercase()
        tvCode.text = L10n.t("كود الدعوة: %1\$s", code)
        tvLink.text = L10n.t("حمّل %1\$s واكتب كود الدعوة %2\$s عند التسجيل 🎁", getString(R.string.app_name), code)
    }

    /** Same request as RegisterActivity's invite step: the code, uppercased, for the token's user. */
    private fun applyCode() {
        val c = etApplyCode.text.toString().trim().uppercase()
        if (c.isEmpty()) { tvApplyStatus.text = L10n.t("أدخل كود الدعوة"); return }
        val body = RvJson.stringify(mapOf("code" to c))
        RvHttp.asyncResult(
            { RvHttp.post("/economy/invite/apply", body) },
            { resp ->
                val err = try { (RvJson.parse(resp.body) as? Map<*, *>)?.get("error") as? String } catch (e: Exception) { null }
                tvApplyStatus.text = if (resp.ok) L10n.t("✅ تم تسجيل كود الدعوة")
                    else err?.takeIf { it.isNotBlank() }?.let { "⚠️ $it" } ?: L10n.t("⚠️ كود الدعوة غير صحيح")
            },
            { tvApplyStatus.text = "❌ ${it.message ?: L10n.t("تعذّر الاتصال")}" }
        )
    }

    override fun onDestroy() {
        invitesListener?.let { invitesRef?.removeEventListener(it) }
        super.onDestroy()
    }
}
