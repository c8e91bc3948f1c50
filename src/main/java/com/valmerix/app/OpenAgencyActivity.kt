/*
 * Lets a signed-in user whose rank allows it turn another user, looked up by display ID, into an
 * agent who owns a new agency number. onCreate keeps the create button disabled until the current
 * user's own record passes RankEngine.canOpenAgencies, and closes the screen if it does not.
 * createAgency then runs a chain of nested asynchronous steps: confirm the agency number is free,
 * resolve the display ID to a uid, reject users who are already agents or hosts, update the user
 * record, and then write the agency record. Only after the agency write succeeds does
 * writeOpenerStats record who opened it, and that method calls writeAgencyStats once the opener's
 * super admin uid has been found or the lookup has failed.
 */
package com.valmerix.app

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.valmerix.rvauth.RvAuth
import com.valmerix.rvdb.DataSnapshot
import com.valmerix.rvdb.DatabaseReference
import com.valmerix.rvdb.RvDatabase

/**
 * يُدخل البيانات ويفتح وكالة جديدة من داخل التطبيق.
 */
class OpenAgencyActivity : AppCompatActivity() {

    /**
     * The companion init runs when the class is initialised, so both translations are registered
     * before any L10n.t call in this activity looks them up.
     */
    companion object {
        init {
            L10n.register(mapOf(
                "❌ لا تملك صلاحية فتح الوكالات" to "❌ You don't have permission to open agencies",
                "أدخل كل البيانات" to "Enter all the data"
            ))
        }
    }

    /**
     * This is the root reference, and every read and write below builds its path from it with
     * child().
     */
    val db = RvDatabase.getInstance().reference
    private val auth = RvAuth.getInstance()

    private lateinit var etDisplayId:   EditText
    private lateinit var etPhone:       EditText
    private lateinit var etCountry:     EditText
    private lateinit var etAgencyNumber:EditText
    private lateinit var btnCreate:     Button
    private lateinit var txtResult:     TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_open_agency)

        etDisplayId    = findViewById(R.id.etNewDisplayId)
        etPhone        = findViewById(R.id.etNewPhone)
        etCountry      = findViewById(R.id.etNewCountry)
        etAgencyNumber = findViewById(R.id.etNewAgencyNumber)
        btnCreate      = findViewById(R.id.btnCreateNewAgency)
        txtResult      = findViewById(R.id.txtNewAgencyResult)

        // The button starts disabled so no tap can start creation before the permission read
        // returns. createAgency checks the same flag again.
        btnCreate.isEnabled = false
        // With no session uid the screen closes, and the early return from onCreate means the
        // click listener is never attached.
        val uid = AppSession.uid() ?: run { finish(); return }
        // Permission is decided from the current user's own record. On denial a toast is shown and
        // the activity finishes, so the button is never enabled.
        db.child("users").child(uid).get().addOnSuccessListener { mySnap ->
            if (!RankEngine.canOpenAgencies(mySnap)) {
                Toast.makeText(this, L10n.t("❌ لا تملك صلاحية فتح الوكالات"), Toast.LENGTH_LONG).show()
                finish(); return@addOnSuccessListener
            }
            btnCreate.isEnabled = true
        }

        btnCreate.setOnClickListener { createAgency() }
    }

    private fun createAgency() {
        if (!btnCreate.isEnabled) return
        val displayId  = etDisplayId.text.toString().trim()
        val phone      = etPhone.text.toString().trim()
        val country    = etCountry.text.toString().trim()
        val agencyNum  = etAgencyNumber.text.toString().trim()

        // All four fields are required. Each is trimmed first, so a field holding only spaces
        // counts as empty.
        if (displayId.isEmpty() || phone.isEmpty() || country.isEmpty() || agencyNum.isEmpty()) {
            Toast.makeText(this, L10n.t("أدخل كل البيانات"), Toast.LENGTH_LONG).show()
            return
        }

        // التحقق من أن رقم الوكالة غير مستخدم
        db.child("agents").child(agencyNum).get().addOnSuccessListener { existing ->
            if (existing.exists()) {
                // The agency number is the key under agents, so an existing node means that number
                // is already taken.
                txtResult.text = "❌ رقم الوكالة $agencyNum مستخدم من قبل"
                return@addOnSuccessListener
            }

            // البحث عن الـ UID من الـ displayId
            UserResolver.findUidByDisplayId(db, displayId) { uid ->
                if (uid == null) {
                    // A null uid from UserResolver means no user has this display ID.
                    txtResult.text = "❌ المستخدم $displayId غير موجود"
                    return@findUidByDisplayId
                }

                db.child("users").child(uid).get().addOnSuccessListener { u ->
                    val existingType = u.child("userType").value?.toString() ?: "user"
                    // A missing userType defaults to "user" just above. Only "agent" and "host"
                    // are rejected here, and every other type goes on to be promoted.
                    if (existingType == "agent") {
                        txtResult.text = "❌ $displayId وكيل بالفعل"
                        return@addOnSuccessListener
                    }
                    if (existingType == "host") {
                        txtResult.text = "❌ $displayId مضيف في وكالة أخرى — أزله أولاً"
                        return@addOnSuccessListener
                    }

                    // If the user has no name, the display ID is used instead, both in the agency
                    // record and in the success message.
                    val userName = u.child("name").value?.toString() ?: displayId

                    // 1) ترقية المستخدم لوكيل
                    db.child("users").child(uid).updateChildren(mapOf(
                        "userType"        to "agent",
                        "agentId"         to agencyNum,
                        "phone"           to phone,
                        "country"         to country,
                        "canOpenAgency"   to true,
                        // تصفير إحصاءاته كمستخدم عادي
                        "diamonds"        to 0L,
                        "diamondsFromAgency" to 0L,
                        "diamondsFromOutside" to 0L,
                        "diamondsFromPrivate" to 0L,
                        "diamondsUnlocked"    to 0L,
                        "micHoursOnMic"       to 0L
                    )).addOnSuccessListener {
                        // 2) تسجيل الوكالة
                        db.child("agents").child(agencyNum).setValue(mapOf(
                            "name"          to userName,
                            "displayId"     to displayId,
                            "uid"           to uid,
                            "phone"         to phone,
                            "country"       to country,
                            "agencyNumber"  to agencyNum,
                            "createdAt"     to System.currentTimeMillis(),
                            "lastPeriodStart" to System.currentTimeMillis(),
                            "pendingCommissionCents" to 0L,
                            "hosts"         to emptyMap<String, Any>()
                        )).addOnSuccessListener {
                            // 3) كتابة إحصاءات الفتح
                            writeOpenerStats(agencyNum, displayId)
                            // The inputs are cleared only on full success, so a failed attempt
                            // keeps what was typed for a retry.
                            txtResult.text = "✅ فُتحت الوكالة بنجاح\nالوكيل: $userName ($displayId)\nرقم الوكالة: $agencyNum"
                            etDisplayId.setText(""); etPhone.setText("")
                            etCountry.setText(""); etAgencyNumber.setText("")
                        }.addOnFailureListener { e ->
                            txtResult.text = "❌ فشل حفظ الوكالة: ${e.message}"
                        }
                    }.addOnFailureListener { e ->
                        txtResult.text = "❌ فشل تحديث الوكيل: ${e.message}"
                    }
                }.addOnFailureListener { e -> txtResult.text = "❌ ${e.message}" }
            }
        }.addOnFailureListener { e -> txtResult.text = "❌ ${e.message}" }
    }

    /**
     * Reads the opener's record again to capture their rank, display ID and name at the moment of
     * opening. It runs only after the agency node has been saved.
     */
    private fun writeOpenerStats(agencyNum: String, targetDisplayId: String) {
        // With no session uid, no opener stats are written and no message is shown.
        val openerUid = AppSession.uid() ?: return
        db.child("users").child(openerUid).get().addOnSuccessListener { openerSnap ->
            val openerRank    = RankEngine.rankOf(openerSnap)
            val openerDisplay = openerSnap.child("displayId").value?.toString() ?: ""
            // The name falls back to the display ID, which itself falls back to an empty string.
            val openerName    = openerSnap.child("name").value?.toString() ?: openerDisplay
            // السوبر أدمن المسؤول عن الفاتح، إن وُجد
            val openerSuperDisplay = openerSnap.child("superAdminDisplayId").value?.toString() ?: ""
            // The super admin is looked up by display ID under superAdmins. A missing value or a
            // failed read both give an empty uid, so writeAgencyStats is called in every branch.
            if (openerSuperDisplay.isNotEmpty()) {
                db.child("superAdmins").child(openerSuperDisplay).child("uid").get()
                    .addOnSuccessListener { sa ->
                        val saUid = sa.value?.toString() ?: ""
                        writeAgencyStats(agencyNum, openerRank, openerDisplay, openerName, saUid)
                    }.addOnFailureListener {
                        writeAgencyStats(agencyNum, openerRank, openerDisplay, openerName, "")
                    }
            } else {
                writeAgencyStats(agencyNum, openerRank, openerDisplay, openerName, "")
            }
            // This write does not wait for the super admin lookup or the stats write. It runs
            // alongside them and is keyed by agency number under the opener's record.
            db.child("users").child(openerUid).child("openedAgencies").child(agencyNum)
                .setValue(mapOf(
                    "agencyId"        to agencyNum,
                    "targetDisplayId" to targetDisplayId,
                    "openedAt"        to System.currentTimeMillis()
                ))
        }.addOnFailureListener { e -> txtResult.append("\n❌ ${e.message}") }
    }

    /**
     * Writes the agency's stats node with the opener's details and with totalIncome,
     * paidMilestones and pendingAward all set to 0.
     */
    private fun writeAgencyStats(
        agencyNum: String, openerRank: String,
        openerDisplay: String, openerName: String, superUid: String
    ) {
        // setValue replaces the whole node at this path. The opener uid is read from the session
        // again here and becomes an empty string if the session has ended.
        db.child("agencyStats").child(agencyNum).setValue(mapOf(
            "openedByUid"         to (AppSession.uid() ?: ""),
            "openedByDisplayId"   to openerDisplay,
            "openedByName"        to openerName,
            "openedByRank"        to openerRank,
            "superOfOpenerUid"    to superUid,
            "totalIncome"         to 0L,
            "paidMilestones"      to 0L,
            "pendingAward"        to 0L,
            "createdAt"           to System.currentTimeMillis()
        )).addOnFailureListener { e -> txtResult.append("\n❌ ${e.message}") }
    }
}
