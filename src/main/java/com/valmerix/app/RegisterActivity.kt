/*
 * Collects a new user's name, password, optional gender, photo and invite code, then creates the
 * account and profile record before opening the main screen. Submission runs as a chain of
 * callbacks: onSubmit validates the fields and checks the name against a reserved list in the
 * database, createAccount registers an email account only in email mode, saveProfile writes the
 * user record and then the photo, and applyInviteThenGoMain posts the invite code before goToMain
 * closes this screen. Gender and the picked photo are kept in fields set by their pickers and read
 * only when the profile is saved. btnCreate is disabled once account creation starts and enabled
 * again when creation or the profile write fails.
 */
package com.valmerix.app

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.util.Base64
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.valmerix.app.rv.RvHttp
import com.valmerix.app.rv.RvJson
import com.valmerix.rvauth.RvAuth
import com.valmerix.rvdb.RvDatabase
import java.io.ByteArrayOutputStream

class RegisterActivity : AppCompatActivity() {

    private lateinit var auth: RvAuth

    private lateinit var etName: EditText
    private lateinit var etPassword: EditText
    private lateinit var etConfirm: EditText
    private lateinit var btnGender: Button
    private lateinit var btnCreate: Button
    private lateinit var ivPhoto: ImageView
    private lateinit var etInvite: EditText

    /**
     * Any value other than "email" skips account creation here. A missing or unrecognised value
     * also leaves the stored email empty.
     */
    private var mode: String = "email"
    /**
     * Not checked in onSubmit, so a profile can be saved with "none".
     */
    private var gender: String = "none"     // none | male | female
    /**
     * Holds the data URI from compressToDataUri. Each new pick overwrites it, so a pick that fails
     * to decode replaces an earlier good photo with null.
     */
    private var pickedImage: String? = null  // صورة ضغطت كـ Base64

    companion object {
        const val EXTRA_MODE   = "mode"
        const val EXTRA_EMAIL  = "email"
        const val EXTRA_GNAME  = "gname"
        const val EXTRA_GPHOTO = "gphoto"
        private const val REQ_PICK_IMAGE = 2002

        /**
         * Maps each Arabic UI string to its English text. The keys passed to L10n.t below must
         * match these strings exactly.
         */
        init { L10n.register(mapOf(
            "أكمل بياناتك" to "Complete your profile",
            "الاسم مطلوب" to "Name is required",
            "كلمة المرور مطلوبة" to "Password is required",
            "كلمتا المرور غير متطابقتين" to "Passwords do not match",
            "يجب أن تكون كلمة المرور 6 أحرف على الأقل" to "Password must be at least 6 characters",
            "الصورة (اختياري)" to "Photo (optional)",
            "حدّد جنسك" to "Select your gender",
            "🚹 شب" to "🚹 Boy",
            "🚺 بنت" to "🚺 Girl",
            "🚹 الجنس: شب" to "🚹 Gender: Boy",
            "🚺 الجنس: بنت" to "🚺 Gender: Girl",
            "إلغاء" to "Cancel",
            "اختر الصورة" to "Choose photo",
            "فشل اختيار الصورة" to "Failed to choose photo",
            "فشل إنشاء الحساب" to "Failed to create account",
            "فشل حفظ البيانات" to "Failed to save data",
            "كود الدعوة (اختياري)" to "Invite code (optional)",
            "✅ تم تسجيل كود الدعوة" to "✅ Invite code saved",
            "⚠️ كود الدعوة غير صحيح" to "⚠️ Invalid invite code",
            "سيتم ربط صورة جوجل بحسابك" to "Your Google photo will be linked to your account",
            "هذا الاسم محجوز 🔒 — اختار اسم غير محجوز" to "This name is reserved 🔒 — choose another name",
)) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)
        auth = RvAuth.getInstance()

        // A missing extra falls back to email mode.
        mode = intent.getStringExtra(EXTRA_MODE) ?: "email"
        val gphotoUrl = intent.getStringExtra(EXTRA_GPHOTO)
        val gname     = intent.getStringExtra(EXTRA_GNAME)

        etName     = findViewById(R.id.etName)
        etPassword = findViewById(R.id.etPassword)
        etConfirm  = findViewById(R.id.etConfirm)
        etInvite   = findViewById(R.id.etInvite)
        btnGender  = findViewById(R.id.btnGender)
        btnCreate  = findViewById(R.id.btnCreate)
        ivPhoto    = findViewById(R.id.ivPhoto)

        btnGender.setOnClickListener { showGenderDialog() }
        ivPhoto.setOnClickListener { pickPhoto() }

        btnCreate.setOnClickListener { onSubmit() }

        // تعبئة الاسم المبدئي من جوجل
        if (!gname.isNullOrEmpty()) {
            // Puts the cursor at the end of the prefilled name.
            etName.setText(gname); etName.setSelection(gname.length)
        }
        // الصورة: نحفظ رابط جوجل كبديل؛ الصورة الشخصية المختارة تكون base64
        if (!gphotoUrl.isNullOrEmpty()) {
            // The URL is not loaded into ivPhoto. saveProfile stores it as photoUrl.
            Toast.makeText(this, L10n.t("سيتم ربط صورة جوجل بحسابك"), Toast.LENGTH_SHORT).show()
        }
    }

    private fun showGenderDialog() {
        val opts = arrayOf(L10n.t("🚹 شب"), L10n.t("🚺 بنت"))
        // Passing -1 leaves no option preselected. A tap applies the choice immediately, and
        // Cancel only closes the dialog without undoing it.
        AlertDialog.Builder(this).setTitle(L10n.t("حدّد جنسك"))
            .setSingleChoiceItems(opts, -1) { _, w ->
                gender = if (w == 0) "male" else "female"
                btnGender.text = L10n.t(if (gender == "male") "🚹 الجنس: شب" else "🚺 الجنس: بنت")
            }
            .setNegativeButton(L10n.t("إلغاء"), null).show()
    }

    private fun pickPhoto() {
        val intent = Intent(Intent.ACTION_GET_CONTENT).apply { type = "image/*" }
        // The chooser lets any image source answer. If no activity can handle the intent, the
        // exception is caught and shown as a toast.
        try { startActivityForResult(Intent.createChooser(intent, L10n.t("اختر الصورة")), REQ_PICK_IMAGE) }
        catch (e: Exception) { Toast.makeText(this, L10n.t("فشل اختيار الصورة"), Toast.LENGTH_SHORT).show() }
    }

    @Deprecated("Deprecated but works")
    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled pick or another request code leaves pickedImage unchanged.
        if (requestCode == REQ_PICK_IMAGE && resultCode == RESULT_OK && data != null) {
            val uri = data.data ?: return
            pickedImage = compressToDataUri(uri)
        }
    }

    // Scales the picked image to 100x100 and encodes it as a JPEG (quality 40) data URI
    private fun compressToDataUri(uri: Uri): String? {
        return try {
            // ImageDecoder needs API 28. The copy gives a software ARGB_8888 bitmap, because a
            // hardware bitmap's pixels cannot be read for scaling and compressing.
            val bmp = if (Build.VERSION.SDK_INT >= 28) {
                val src = ImageDecoder.createSource(contentResolver, uri)
                val b100 = ImageDecoder.decodeBitmap(src).copy(Bitmap.Config.ARGB_8888, false)
                // The fixed 100x100 size ignores aspect ratio, so a 400x200 image is squashed, not
                // cropped.
                Bitmap.createScaledBitmap(b100, 100, 100, true)
            } else {
                @Suppress("DEPRECATION")
                val b = MediaStore.Images.Media.getBitmap(contentResolver, uri)
                Bitmap.createScaledBitmap(b, 100, 100, true)
            }
            val bos = ByteArrayOutputStream()
            bmp.compress(Bitmap.CompressFormat.JPEG, 40, bos)
            // The preview shows the scaled bitmap, not the lower-quality JPEG that is stored.
            ivPhoto.setImageBitmap(bmp)
            "data:image/jpeg;base64," + Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP)
        } catch (e: Exception) { null }
    }

    private fun onSubmit() {
        val name = etName.text.toString().trim()
        // The password is trimmed before the length check. For example, "  abc12 " becomes
        // "abc12", which has 5 characters and is rejected.
        val pass = etPassword.text.toString().trim()
        val conf = etConfirm.text.toString().trim()

        // Checks run in order and stop at the first failure, so only one message shows per tap.
        if (name.isEmpty())            { Toast.makeText(this, L10n.t("الاسم مطلوب"), Toast.LENGTH_SHORT).show(); return }
        if (pass.isEmpty())            { Toast.makeText(this, L10n.t("كلمة المرور مطلوبة"), Toast.LENGTH_SHORT).show(); return }
        if (pass.length < 6)           { Toast.makeText(this, L10n.t("يجب أن تكون كلمة المرور 6 أحرف على الأقل"), Toast.LENGTH_SHORT).show(); return }
        if (pass != conf)              { Toast.makeText(this, L10n.t("كلمتا المرور غير متطابقتين"), Toast.LENGTH_SHORT).show(); return }

        // نتحقق من قائمة الأسماء المحجوزة قبل إنشاء الحساب.
        fun norm(s: String) = s.trim().replace(Regex("\\s+"), " ").lowercase()
        // norm collapses runs of whitespace and lowercases, so "  Ali   Hassan" matches "ali
        // hassan". A null child normalises to "" and can never match, because the name is already
        // known to be non-empty.
        RvDatabase.getInstance().reference.child("system").child("reservedNames")
            .get()
            .addOnSuccessListener { snap ->
                val n = norm(name)
                var reserved = false
                for (child in snap.children) {
                    if (norm(child.value?.toString() ?: "") == n) { reserved = true; break }
                }
                if (reserved) {
                    Toast.makeText(this, L10n.t("هذا الاسم محجوز 🔒 — اختار اسم غير محجوز"), Toast.LENGTH_LONG).show()
                } else {
                    createAccount(name, pass)
                }
            }
            .addOnFailureListener {
                // لو فشلت القراءة نكمّل التسجيل.
                createAccount(name, pass)
            }
    }

    private fun createAccount(name: String, pass: String) {
        // The button stays disabled on success, because goToMain finishes the activity.
        btnCreate.isEnabled = false
        if (mode == "email") {
            val email = intent.getStringExtra(EXTRA_EMAIL) ?: ""
            // saveProfile runs only after the account is created, and it relies on
            // AppSession.uid() to return that account's id.
            auth.createUserWithEmailAndPassword(email, pass)
                .addOnSuccessListener { saveProfile(name, pass) }
                .addOnFailureListener { btnCreate.isEnabled = true; Toast.makeText(this, L10n.t("فشل إنشاء الحساب"), Toast.LENGTH_LONG).show() }
        } else {
            // جوجل مسجّل مسبقاً، فقط نحفظ البروفايل
            saveProfile(name, pass)
        }
    }

    private fun saveProfile(name: String, pass: String) {
        // With no uid, no profile is written and the user can try again.
        val uid = AppSession.uid() ?: run {
            btnCreate.isEnabled = true; Toast.makeText(this, L10n.t("فشل إنشاء الحساب"), Toast.LENGTH_SHORT).show(); return
        }
        // Email mode uses the intent extra, google mode uses the signed-in user's email, and any
        // other mode uses an empty string. A blank result is left out of the record.
        val email = if (mode == "email") (intent.getStringExtra(EXTRA_EMAIL) ?: "")
                    else if (mode == "google") (auth.getCurrentUser()?.email ?: "") else ""
        val gphoto = intent.getStringExtra(EXTRA_GPHOTO) ?: ""

        val users = RvDatabase.getInstance().reference.child("users").child(uid)
        // createdAt is the device clock in milliseconds.
        val data = hashMapOf<String, Any>(
            "name" to name,
            "gender" to gender,
            "photoUrl" to gphoto,
            "status" to "active",
            "createdAt" to System.currentTimeMillis(),
        )
        if (email.isNotBlank()) data["email"] = email

        // The photo is written as a second write, and only after the main record succeeds. Both
        // outcomes of that write continue to the invite step, so a failed photo upload shows no
        // message.
        users.setValue(data).addOnSuccessListener {
            // صورة مخصصة إن وُجدت
            val img = pickedImage
            if (img != null) {
                users.child("image").setValue(img)
                    .addOnSuccessListener { applyInviteThenGoMain() }
                    .addOnFailureListener { applyInviteThenGoMain() }
            } else applyInviteThenGoMain()
        }.addOnFailureListener {
            btnCreate.isEnabled = true
            // لو الاسم محجوز، نُظهر رسالة محددة
            val msg = if (it.message?.contains("reserved_name") == true)
                L10n.t("هذا الاسم محجوز 🔒 — اختار اسم غير محجوز") else L10n.t("فشل حفظ البيانات")
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
        }
    }

    // كود الدعوة: لو مكتوب نسجله قبل الدخول للرئيسية، بدون ما يوقف التسجيل عند الفشل.
    private fun applyInviteThenGoMain() {
        // Trimmed and uppercased before sending, so " ab12 " is sent as "AB12". An empty code
        // skips the request entirely.
        val code = etInvite.text.toString().trim().uppercase()
        if (code.isEmpty()) { goToMain(); return }
        val body = RvJson.stringify(mapOf("code" to code))
        // The second lambda shows a toast and then navigates. The third goes straight to main with
        // no message, so invite problems never block entry.
        RvHttp.asyncResult(
            { RvHttp.post("/economy/invite/apply", body) },
            { resp ->
                val msg = if (resp.ok) L10n.t("✅ تم تسجيل كود الدعوة")
                          else jsonError(resp.body)?.let { "⚠️ $it" } ?: L10n.t("⚠️ كود الدعوة غير صحيح")
                // On failure, the server's error text is preferred, shown with a warning prefix.
                // The generic invalid-code text is used only when no error text can be read.
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
                goToMain()
            },
            { goToMain() }
        )
    }

    /**
     * Returns the "error" field only when the body parses to a map and the field is a non-blank
     * string. For example, {"error":"expired"} gives "expired", while {"error":""} or an
     * unparseable body gives null.
     */
    private fun jsonError(body: String): String? =
        try { (RvJson.parse(body) as? Map<String, Any?>)?.get("error") as? String } catch (e: Exception) { null }?.takeIf { it.isNotBlank() }

    private fun goToMain() {
        startActivity(Intent(this, MainActivity::class.java))
        // Finishing removes this screen, so Back from main does not return to registration.
        finish()
    }
}
