/*
 * Phone-number login in two steps with a one-time code. requestCode posts the normalized number to
 * /auth/phone/request. verifyCode posts the number and the typed code to /auth/phone/verify and
 * passes the response to RvAuthCore. On success, a new sign-up goes to RegisterActivity with mode
 * "phone"; anyone else goes to MainActivity. Both steps read and normalize the phone field again,
 * so a number edited between the steps is what gets verified. setBusy(true) is called before each
 * request and reset in both its result and error callbacks.
 */
package com.valmerix.app

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.valmerix.app.rv.RvHttp
import com.valmerix.app.rv.RvJson
import com.valmerix.rvauth.RvAuthCore

// ═══════════════════════════════════════════════════════════════════════════════
// دخول برقم الهاتف + رمز تحقق.
//   1. إدخال رقم الهاتف ← /auth/phone/request
//   2. إدخال الرمز    ← /auth/phone/verify  (الرد يُمرَّر إلى RvAuthCore)
// ═══════════════════════════════════════════════════════════════════════════════
class PhoneLoginActivity : AppCompatActivity() {
    private lateinit var etPhone: EditText
    private lateinit var etCode: EditText
    private lateinit var btnSend: Button
    private lateinit var btnVerify: Button
    private lateinit var progressBar: ProgressBar

    /**
     * Runs once, when the class is first initialized, and registers English strings for the Arabic
     * keys that L10n.t looks up below.
     */
    companion object { init { L10n.register(mapOf(
        "الدخول برقم الهاتف" to "Phone login",
        "أدخل رقم الهاتف" to "Enter phone number",
        "أدخل رمز التحقق" to "Enter verification code",
        "تم إرسال الرمز" to "Code sent",
        "رمز غير صحيح" to "Invalid code",
        "فشل إرسال الرمز" to "Failed to send code",
        "فشل التحقق" to "Verification failed",
        "تحقق ودخول" to "Verify & Login",
        "لا يوجد اتصال بالإنترنت" to "No internet connection",
    )) } }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_phone_login)
        etPhone = findViewById(R.id.etPhone)
        etCode = findViewById(R.id.etCode)
        btnSend = findViewById(R.id.btnSend)
        btnVerify = findViewById(R.id.btnVerify)
        progressBar = findViewById(R.id.progressBar)

        btnSend.setOnClickListener { requestCode() }
        btnVerify.setOnClickListener { verifyCode() }
    }

    /**
     * Example: "00 44 7911-123456" loses its spaces and dashes to give "00447911123456", and the
     * leading "00" becomes "+447911123456". "447911123456" gets "+" because it has at least 10
     * characters, while a 9-character "912345678" stays unprefixed.
     */
    private fun normalizePhone(raw: String): String {
        var p = raw.trim().replace(" ", "").replace("-", "")
        if (p.startsWith("00")) p = "+" + p.substring(2)
        if (p.length >= 10 && !p.startsWith("+")) p = "+" + p
        return p
    }

    /**
     * Both buttons are disabled together, so no second request can start while one is in flight.
     */
    private fun setBusy(busy: Boolean) {
        progressBar.visibility = if (busy) View.VISIBLE else View.GONE
        btnSend.isEnabled = !busy
        btnVerify.isEnabled = !busy
    }

    private fun requestCode() {
        val phone = normalizePhone(etPhone.text.toString())
        // The length is measured after normalization, so an added "+" counts toward the
        // 8-character minimum.
        if (phone.length < 8) { Toast.makeText(this, L10n.t("أدخل رقم الهاتف"), Toast.LENGTH_SHORT).show(); return }
        setBusy(true)
        RvHttp.asyncResult({
            RvHttp.post("/auth/phone/request", RvJson.stringify(mapOf("phone" to phone)))
        }, { resp ->
            setBusy(false)
            // A body that fails to parse or is not a JSON object becomes null, which sends the
            // response to the failure branch.
            val json = try { RvJson.parse(resp.body) as? Map<String, Any?> } catch (e: Exception) { null }
            if (resp.ok && json != null && json["ok"] == true) {
                if (json["sent"] == true) {
                    Toast.makeText(this, L10n.t("تم إرسال الرمز"), Toast.LENGTH_SHORT).show()
                } else (json["reason"] as? String).orEmpty().let {
                    Toast.makeText(this, it.ifEmpty { L10n.t("تم إرسال الرمز") }, Toast.LENGTH_LONG).show()
                }
            } else {
                // A server-supplied error string takes priority over the generic send-failure
                // message.
                val msg = json?.get("error") as? String
                Toast.makeText(this, msg ?: L10n.t("فشل إرسال الرمز"), Toast.LENGTH_LONG).show()
            }
        }, { _ ->
            setBusy(false)
            // This is the error callback, used when the request itself fails rather than returning
            // a response.
            Toast.makeText(this, L10n.t("لا يوجد اتصال بالإنترنت"), Toast.LENGTH_LONG).show()
        })
    }

    private fun verifyCode() {
        val phone = normalizePhone(etPhone.text.toString())
        val code = etCode.text.toString().trim()
        if (phone.length < 8 || code.isEmpty()) {
            Toast.makeText(this, L10n.t("أدخل رمز التحقق"), Toast.LENGTH_SHORT).show(); return
        }
        setBusy(true)
        RvHttp.asyncResult({
            RvHttp.post("/auth/phone/verify", RvJson.stringify(mapOf("phone" to phone, "code" to code)))
        }, { resp ->
            setBusy(false)
            // A non-null result means the response was accepted as a signed-in session; null
            // covers every other response, including HTTP errors.
            val authed = RvAuthCore.importAuthResponse(resp)
            if (authed != null) {
                // lastSignUpNew is consulted only after a successful import, and it decides
                // between finishing registration and entering the app.
                if (RvAuthCore.lastSignUpNew) {
                    startActivity(Intent(this, RegisterActivity::class.java).apply { putExtra("mode", "phone") })
                    // finish() removes the login screen from the back stack, so Back does not
                    // return to it.
                    finish()
                } else {
                    startActivity(Intent(this, MainActivity::class.java)); finish()
                }
            } else {
                // The body is parsed again only here, to show the server's error message, falling
                // back to "invalid code".
                val json = try { RvJson.parse(resp.body) as? Map<String, Any?> } catch (e: Exception) { null }
                Toast.makeText(this, (json?.get("error") as? String) ?: L10n.t("رمز غير صحيح"), Toast.LENGTH_LONG).show()
            }
        }, { _ ->
            setBusy(false)
            Toast.makeText(this, L10n.t("لا يوجد اتصال بالإنترنت"), Toast.LENGTH_LONG).show()
        })
    }
}
