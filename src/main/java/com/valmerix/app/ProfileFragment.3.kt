package com.valmerix.app

import android.animation.ValueAnimator
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.valmerix.app.rv.RvHttp
import com.valmerix.app.rv.RvJson
import com.valmerix.rvdb.DatabaseReference
import com.valmerix.rvdb.RvDatabase
import java.io.File
import java.io.FileOutputStream

class ProfileFragment : Fragment() {

    private lateinit var prefs: SharedPreferences
    private lateinit var profileName: TextView
    private var rawVipLevel = 0
    private var currentVipLevel = 0
    private var currentGender = "none"
    private var lastActive: Map<String, String> = emptyMap()
    var showingGif = false
    var gifAvatarUrl = ""
    var shownGifUrl = ""
    val db: DatabaseReference = RvDatabase.getInstance().reference

    /** مؤثر توهّج اسم VIP الحالي. */
    private var nameGlowAnim: ValueAnimator? = null
    /**
     * -1 matches no level, so the first call that reaches the level check does not skip.
     */
    private var lastGlowLevel: Int = -1

    private fun showGenderDialog() {
        val genders = arrayOf(L10n.t("🚹 شب"), L10n.t("🚺 بنت"))
        AlertDialog.Builder(requireContext())
            .setTitle(L10n.t("حدّد جنسك"))
            .setSingleChoiceItems(genders, -1) { _, which ->
                val value = if (which == 0) "male" else "female"
                // Choosing an item saves at once. Nothing here dismisses the dialog.
                saveGender(value)
            }
            .setNegativeButton(L10n.t("إلغاء"), null)
            .show()
    }

    private fun saveGender(gender: String) {
        val uid = AppSession.uid() ?: return
        currentGender = gender
        db.child("users").child(uid).child("gender").setValue(gender)
            .addOnSuccessListener {
                Toast.makeText(requireContext(), L10n.t("تم حفظ الجنس ✓"), Toast.LENGTH_SHORT).show()
            }
            .addOnFailureListener {
                Toast.makeText(requireContext(), L10n.t("فشل الحفظ"), Toast.LENGTH_SHORT).show()
            }
    }

    private fun getProfileFile(): File = File(requireContext().filesDir, "profile_photo.jpg")


    /**
     * فحص Magic Bytes الحقيقية للملف إلى جانب MIME.
     * GIF يبدأ دائماً بـ "GIF87a" أو "GIF89a" = 6 بايت.
     */
    private fun handlePhotoPicked(uri: Uri) {
        val mime = try { requireContext().contentResolver.getType(uri) } catch (_: Throwable) { null }
        // 1) إن كان mime يُفهم صريحاً أنّه GIF → نمشي إلى مسار الـ GIF فوراً.
        if (mime != null && mime.equals("image/gif", ignoreCase = true)) {
            handleGifPick(uri); return
        }
        // 2) فحص الـ Magic Bytes الحقيقية (6 بايت) في حال كان mime خاطئاً.
        val magic: ByteArray? = try {
            requireContext().contentResolver.openInputStream(uri)?.use { stream ->
                val buf = ByteArray(6)
                var read = 0
                // read() can return fewer bytes than asked, so the loop keeps reading until six
                // bytes arrive or a read returns 0 or -1.
                while (read < buf.size) {
                    val n = stream.read(buf, read, buf.size - read)
                    if (n <= 0) break
                    read += n
                }
                // A stream shorter than six bytes gives null, not a partial header, so a truncated
                // file is not taken for a GIF and goes to the JPG path.
                if (read == buf.size) buf else null
            }
        } catch (_: Throwable) { null }
        if (GifMeta.looksGif(magic)) { handleGifPick(uri); return }
        // 3) صورة عادية → مسار الـ JPG.
        savePhotoLocally(uri)
    }

    /** يمشي مسار GIF: يتحقق VIP (مسموح من 1 حتى 10) ثم يرفع ويخزّن URL في gifAvatar. */
    private fun handleGifPick(uri: Uri) {
        val uid = AppSession.uid() ?: return
        // الصور المتحركة (GIF) مسموحة فقط عند VIP مُفعَّل داخل المدة (1–10).
        db.child("users").child(uid).get().addOnSuccessListener { me ->
            if (!isAdded || activity == null) return@addOnSuccessListener
            val active = StoreRepository.readActive(me.child("active"))
            val rawVip = me.child("vip").value?.toString()?.toIntOrNull() ?: 0
            // The active upgrade level wins when positive. Otherwise a raw vip of 14 becomes 10, 3
            // stays 3, and 0 or a negative value gives 0.
            val lvl = StoreRepository.activeVipLevel(active).takeIf { it > 0 }
                ?: if (rawVip > 0) rawVip.coerceIn(1, 10) else 0
            if (!VipGlow.isActive(lvl)) {
                Toast.makeText(requireContext(),
                    L10n.t("❌ الصورة المتحركة (GIF) ميزة VIP (1–10) فقط"),
                    Toast.LENGTH_LONG).show()
                return@addOnSuccessListener
            }
            // طبّق توهّج الاسم المناسب لنفس المستوى.
            currentVipLevel = lvl
            applyNameGlow()
            uploadGif(uri, uid)
        }.addOnFailureListener {
            if (isAdded) Toast.makeText(requireContext(),
                L10n.t("❌ تعذّر التحقق من اشتراك VIP"), Toast.LENGTH_SHORT).show()
        }
    }

    /** يرفع GIF إلى /storage/avatars ويخزن الرابط في gifAvatar. */
    private fun uploadGif(uri: Uri, uid: String) {
        if (isAdded) Toast.makeText(requireContext(),
            L10n.t("⏳ جارٍ رفع الصورة المتحركة..."), Toast.LENGTH_SHORT).show()
        // The first block runs off the main thread. The second receives its returned path, and the
        // third receives any exception it throws.
        RvHttp.asyncResult(
            {
                // قراءة الملف + فحوصات الحجم/المدة + الرفع، كلها خارج الخيط الرئيسي.
                // أي إشكال يُلقي استثناءً بنص عربي جاهز (يُلتقط عبر onError).
                val bytes = requireContext().contentResolver.openInputStream(uri)
                    ?.use { it.readBytes() }
                    ?: throw Exception(L10n.t("❌ تعذّرت قراءة الملف"))
                if (bytes.isEmpty())
                    throw Exception(L10n.t("❌ تعذّرت قراءة الملف"))
                // 30L * 1024 * 1024 = 31,457,280 bytes.
                if (bytes.size > 30L * 1024 * 1024)
                    throw Exception(L10n.t("❌ حجم الصورة المتحركة يتجاوز 30MB"))
                val ms = GifMeta.totalMs(bytes)
                // A null duration is let through. Only a known total above 25,000 ms is rejected.
                if (ms != null && ms > 25_000)
                    throw Exception(L10n.t("❌ المدة القصوى 25 ثانية"))
                val resp = RvHttp.uploadMultipart(
                    "/storage/avatars", "file", "avatar_$uid.gif", bytes, "image/gif"
                )
                if (!resp.ok) throw Exception("HTTP ${resp.code}")
                @Suppress("UNCHECKED_CAST")
                val j = RvJson.parse(resp.body) as? Map<String, Any?>
                (j?.get("url") as? String)?.takeIf { it.isNotEmpty() }
                    ?: throw Exception(L10n.t("❌ فشل رفع الصورة المتحركة"))
            },
            { rel ->
                if (!isAdded || activity == null) return@asyncResult
                // The server returns a path; a fixed base is prepended before storing it.
                val full = "https://media.example" + rel
                val ref = db.child("users").child(uid).child("gifAvatar")
                // The local GIF fields change only after the database write succeeds. A failed
                // write leaves them as they were.
                ref.setValue(full).addOnSuccessListener {
                    gifAvatarUrl = full
                    shownGifUrl = full
                    showingGif = true
                    Toast.makeText(requireContext(),
                        L10n.t("✅ تم حفظ الصورة المتحركة (الجنس مخفي)"), Toast.LENGTH_SHORT).show()
                }.addOnFailureListener {
                    Toast.makeText(requireContext(),
                        L10n.t("❌ فشل رفع الصورة المتحركة"), Toast.LENGTH_SHORT).show()
                }
            },
            { e ->
                if (isAdded) Toast.makeText(requireContext(),
                    L10n.t("❌ فشل رفع الصورة المتحركة") + ": " + e.message, Toast.LENGTH_LONG).show()
            }
        )
    }

    /** يطبّق/يُعيد تطبيق تأثير اسم VIP حسب المستوى الحالي. آمن قبل بناء الواجهة. */
    private fun applyNameGlow() {
        if (!isAdded || view == null) return
        // ثبّت التأثير: لا تُعِد إنشاء المؤثر إلا عند تغيّر المستوى لتفادي الوميض على کل تحديث.
        if (currentVipLevel == lastGlowLevel && nameGlowAnim?.isRunning == true) return
        lastGlowLevel = currentVipLevel
        // The previous pulse is cancelled so it does not keep running beside the new one on the
        // same TextView.
        nameGlowAnim?.cancel()
        nameGlowAnim = VipGlow.applyPulse(profileName, currentVipLevel, 7f)
    }

    /**
     * يحدّث مستوى توهّج الاسم من الترقية الفعّالة، وإلا من مستوى VIP الخام،
     * ثم يطبّقه عبر applyNameGlow.
     */
    private fun refreshVipLevel() {
        // Same rule as the GIF check: the active upgrade comes first, then the raw level clamped
        // to 1..10. With no upgrade and rawVipLevel 0 the level is 0.
        val lvl = StoreRepository.activeVipLevel(lastActive).takeIf { it > 0 }
            ?: if (rawVipLevel > 0) rawVipLevel.coerceIn(1, 10) else 0
        currentVipLevel = lvl
        applyNameGlow()
    }

    private fun savePhotoLocally(uri: Uri) {
        try {
            // ImageDecoder can return a hardware bitmap, so it is copied to an immutable ARGB_8888
            // bitmap before compressing.
            val bitmap = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                ImageDecoder.decodeBitmap(
                    ImageDecoder.createSource(requireContext().contentResolver, uri)
                ).copy(Bitmap.Config.ARGB_8888, false)
            } else {
                MediaStore.Images.Media.getBitmap(requireContext().contentResolver, uri)
            }
            val savedFile = getProfileFile()
            // Each pick overwrites the same profile_photo.jpg at JPEG quality 85.
            FileOutputStream(savedFile).use { out ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out)
            }
            // ★ صورة عادية ⇒ امسح أي GIF سابق فوراً.
            gifAvatarUrl = ""; shownGifUrl = ""; showingGif = false
            // A still photo replaces any GIF avatar, so gifAvatar is removed once the local flags
            // are cleared.
            db.child("users").child(AppSession.uid() ?: "").child("gifAvatar").removeValue()
            prefs.edit().putString("photo_path", savedFile.absolutePath).apply()

            loadSavedPhoto()
            uploadPhoto(bitmap)

            Toast.makeText(requireContext(), "Photo saved!", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Toast.makeText(requireContext(), "Failed to save photo", Toast.LENGTH_SHORT).show()
        }
    }


    /** يصغّر الصورة بحيث لا يتجاوز أطول ضلع فيها max. */
    private fun scaleToMax(src: Bitmap, max: Int): Bitmap {
        val w = src.width; val h = src.height
        if (w <= 0 || h <= 0) return src
        val side = if (w > h) w else h
        if (side <= max) return src
        // A 4000x3000 image with max 1080 gives f = 0.27 and a result of 1080x810.
        val f = max.toFloat() / side
        // coerceAtLeast(1) keeps a very thin image from rounding a side down to 0.
        return Bitmap.createScaledBitmap(src, (w * f).toInt().coerceAtLeast(1), (h * f).toInt().coerceAtLeast(1), true)
    }

}
