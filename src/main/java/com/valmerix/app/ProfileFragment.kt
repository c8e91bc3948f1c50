package com.valmerix.app

import android.animation.ValueAnimator
import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.text.InputType
import android.util.Base64
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.valmerix.app.rv.RvHttp
import com.valmerix.app.rv.RvJson
import com.valmerix.rvauth.RvAuth
import com.valmerix.rvdb.DataSnapshot
import com.valmerix.rvdb.DatabaseError
import com.valmerix.rvdb.DatabaseReference
import com.valmerix.rvdb.RvDatabase
import com.valmerix.rvdb.ServerValue
import com.valmerix.rvdb.ValueEventListener
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.ArrayList
import java.util.HashSet

/**
 * The layout is passed to the Fragment constructor, so the view already exists when onViewCreated
 * runs and every lateinit view below is assigned there before any listener or click handler can
 * read it.
 */
class ProfileFragment : Fragment(R.layout.fragment_profile) {

    /**
     * Used here only to end the session on logout; the uid used everywhere else comes from
     * AppSession.uid().
     */
    private val auth: RvAuth = RvAuth.getInstance()
    /**
     * Root database reference; every read, write and listener in this fragment builds its path
     * from here, mostly under users/<uid>.
     */
    val db: DatabaseReference = RvDatabase.getInstance().reference

    /**
     * Assigned first in onViewCreated; in the shown code it holds only "photo_path", the absolute
     * path of the locally saved still picture that loadSavedPhoto tries before asking the
     * database.
     */
    private lateinit var prefs: SharedPreferences

    // UI
    // عناصر الواجهة (تُهيّأ بِـ findViewById في onViewCreated)
    internal lateinit var profileImage: ImageView
    /**
     * Internal rather than private so objects that are handed the fragment can reach it; it is
     * also the target of the VIP name glow and the source of the name written into withdrawal
     * requests.
     */
    internal lateinit var profileName: TextView
    private lateinit var profileBio: TextView
    private lateinit var profileId: TextView
    private lateinit var tvCoins: TextView
    private lateinit var tvDiamonds: TextView
    private lateinit var tvLevel: TextView
    private lateinit var tvStatus: TextView
    private lateinit var progressXP: android.widget.ProgressBar
    private lateinit var tvXP: TextView
    private lateinit var tvFollowers: TextView
    private lateinit var tvFollowing: TextView
    private lateinit var tvGiftsSent: TextView
    private lateinit var tvGiftsReceived: TextView
    private lateinit var tvShowcase: TextView
    private lateinit var txtAgentWallet: TextView

    private lateinit var btnChangePhoto: ImageButton
    private lateinit var btnCopyId: ImageButton
    private lateinit var btnEditName: ImageButton
    private lateinit var btnEditBio: ImageButton
    private lateinit var btnGender: Button

    private lateinit var btnSettings: Button
    private lateinit var btnRankPanel: Button
    private lateinit var btnAgentSend: Button
    private lateinit var btnLogout: Button
    private lateinit var btnWallet: Button
    private lateinit var btnGiftInbox: Button
    // زر فتح إدارة الوكالة + مربّع عرض معلومات الوكالة.
    private lateinit var btnManageAgency: Button

    // ── حالة المستخدم الحالي ──
    private var userListener: ValueEventListener? = null
    /**
     * Uid captured when the listeners are attached; onDestroyView removes them from this uid's
     * paths, so removal hits the same nodes even if AppSession reports a different uid by then.
     */
    private var listenerUid: String? = null
    /**
     * This and the other listener fields stay null until loadUser attaches them; onDestroyView
     * skips any that are still null.
     */
    private var inboxListener: ValueEventListener? = null
    private var ownedListener: ValueEventListener? = null

    /**
     * Last bio from the user snapshot or from a save; it pre-fills the bio edit dialog.
     */
    private var bioText: String = ""
    /**
     * Starts as "none" until the user snapshot arrives; the gender button label treats any value
     * other than "male" or "female" as unset.
     */
    private var currentGender: String = "none"
    /**
     * The raw displayId from the user node, or "N/A" when absent; renderProfileId and the copy
     * button pass it through StoreRepository.displayIdOverride before showing it, while withdrawal
     * requests store it as is.
     */
    private var pureDisplayId: String = ""

    // ── المتجر والعناصر المفعلة ──
    private lateinit var llStoreItems: LinearLayout
    /**
     * tvBadge, imgRankBadge, imgProfileFrame and imgProfileVip are lateinit, like llStoreItems and
     * btnWithdraw. Touching them before they are assigned throws
     * instead of being skipped with a safe call.
     */
    private lateinit var tvBadge: TextView
    private lateinit var llRankCard: View
    private lateinit var txtDollarCounter: TextView
    private lateinit var imgRankBadge: ImageView
    private lateinit var tvRankBadge: TextView
    private lateinit var imgProfileFrame: ImageView
    private lateinit var imgProfileVip: ImageView
    /**
     * Each entry is category key, item and expiry time in epoch milliseconds; refreshOwnedStore
     * clears and refills it with unexpired entries only, and buildStoreRows reads it.
     */
    private val ownedItems = ArrayList<Triple<String, StoreItem, Long>>()

    // ── الإطار المفعّل حالياً ──
    private var currentFrameId: String = ""

    // ── VIP + توهج الاسم ──
    private var currentVipLevel = 0
    /**
     * VIP level exactly as stored in the user's "vip" field; refreshVipLevel falls back to it,
     * clamped to 1..10, only when no active upgrade gives a level above zero.
     */
    private var rawVipLevel = 0
    /**
     * Diamond balance from the latest user snapshot; the conversion dialog uses it for its minimum
     * check and its balance text.
     */
    private var currentDiamonds = 0L
    /**
     * The running glow animator; applyNameGlow cancels it before starting a new one and
     * onDestroyView cancels and drops it.
     */
    private var nameGlowAnim: android.animation.ValueAnimator? = null
    /**
     * Starts at -1 so the first applyNameGlow call never matches and always starts an animator.
     */
    private var lastGlowLevel = -1

    /**
     * The rank badge and card are rebuilt only when the rank from a snapshot differs from this
     * value; since it starts empty, a user with no rank skips that rebuild on the first snapshot.
     */
    private var lastRank = ""

    /**
     * Keys in the form "category:itemId" for every entry under active/ whose expiry is still in
     * the future, for example "frames:gold" if that entry expires later; buildStoreRows picks each
     * row's button from membership here.
     */
    private val activeIds = HashSet<String>()

    // صورة متحركة (GIF)
    var gifAvatarUrl: String = ""
    /**
     * Together with shownGifUrl this lets loadSavedPhoto skip reloading the same animated picture
     * on every listener update, and tells it when it must leave GIF mode.
     */
    var showingGif = false
    var shownGifUrl = ""

    /**
     * Latest parsed map of active items per category, as returned by StoreRepository.readActive;
     * used for the VIP level, the displayed ID and its colour.
     */
    private var lastActive: Map<String, String> = emptyMap()

    /**
     * Balance read when the withdrawal form opens; it is sent as diamondBalanceAtSubmit, not used
     * for the amount check.
     */
    private var myDiamonds = 0L
    private var activeListener: ValueEventListener? = null

    // ── 🏢 وكالتي ──
    var myAgencyId = ""
    /**
     * Set from the user node when the withdrawal form opens, together with myAgencyId, and copied
     * into the withdrawal request.
     */
    var myUserType = "user"
    private lateinit var txtAgencyInfo: TextView
    private lateinit var llAgencyCard: View

    private lateinit var txtCommissionStatus: TextView
    private lateinit var btnWithdraw: Button

    // كمية الألماس المنتظرة لطلب السحب بعد عودة شاشة الدفع
    private var pendingWithdrawAmount = 0L

    /**
     * Registered while the fragment is being constructed, as the Activity Result API needs; a
     * cancelled pick delivers a null uri and does nothing.
     */
    private val imagePicker: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
            if (uri != null) handlePhotoPicked(uri)
        }

    /**
     * Only a RESULT_OK return with a positive pendingWithdrawAmount submits; cancelling the payout
     * screen leaves the amount stored but sends nothing.
     */
    private val payoutLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK && pendingWithdrawAmount > 0L) {
                // Read again at return time rather than captured, so no request is written if the
                // session has ended meanwhile.
                val uid = AppSession.uid()
                if (uid != null) submitWithdraw(uid, pendingWithdrawAmount)
            }
        }


    /**
     * All view lookups happen before loadSavedPhoto and loadUser, because their callbacks write to
     * these views straight away.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Private preferences file shared by every instance of this screen; it keeps the local
        // photo path across launches.
        prefs = requireContext().getSharedPreferences("profile", Context.MODE_PRIVATE)

        profileName = view.findViewById(R.id.profileName)
        profileId = view.findViewById(R.id.profileId)
        profileImage = view.findViewById(R.id.profileImage)
        imgProfileFrame = view.findViewById(R.id.imgProfileFrame)
        imgProfileVip = view.findViewById(R.id.imgProfileVip)
        tvCoins = view.findViewById(R.id.tvCoins)
        tvDiamonds = view.findViewById(R.id.tvDiamonds)
        tvFollowers = view.findViewById(R.id.tvFollowers)
        tvFollowing = view.findViewById(R.id.tvFollowing)
        tvLevel = view.findViewById(R.id.tvLevel)
        tvBadge = view.findViewById(R.id.tvBadge)
        tvXP = view.findViewById(R.id.tvXP)
        // عدّاد الهدايا المُرسلة/الواردة + رف العرض.
        tvGiftsSent = view.findViewById(R.id.tvGiftsSent)
        tvGiftsReceived = view.findViewById(R.id.tvGiftsReceived)
        tvShowcase = view.findViewById(R.id.tvShowcase)
        llStoreItems = view.findViewById(R.id.llStoreItems)
        progressXP = view.findViewById(R.id.progressXP)
        tvStatus = TextView(requireContext())  // يُنشأ برمجياً ولا يُضاف إلى التخطيط
        btnEditName = view.findViewById(R.id.btn_edit_name)
        btnChangePhoto = view.findViewById(R.id.btn_change_photo)
        btnCopyId = view.findViewById(R.id.btn_copy_id)
        btnSettings = view.findViewById(R.id.btn_settings)
        btnWallet = view.findViewById(R.id.btn_wallet)
        btnLogout = view.findViewById(R.id.btn_logout)
        btnGender = view.findViewById(R.id.btn_gender)
        profileBio = view.findViewById(R.id.profileBio)
        btnEditBio = view.findViewById(R.id.btn_edit_bio)
        // --- مكاتب التحويل ---

        val btnUncash = view.findViewById<Button>(R.id.btn_uncash_diamonds)
        // The conversion button is only wired here and not kept in a field; its handler re-checks
        // the session and balance.
        btnUncash.setOnClickListener { showUncashDialog() }

        // --- مكاتب التحويل: زر تحويل الألماس ✨ ---
        btnAgentSend = view.findViewById(R.id.btn_agent_send)
        // The button is hidden for non-agents by the user listener, and showAgentSendDialog also
        // checks isAgent in the database before opening.
        btnAgentSend.setOnClickListener { showAgentSendDialog() }
        txtAgentWallet = view.findViewById(R.id.txt_agent_wallet)
        txtAgencyInfo = view.findViewById(R.id.txt_agency_info)
        btnManageAgency = view.findViewById(R.id.btn_manage_agency)
        btnManageAgency.setOnClickListener { openAgencyManagement() }
        // 💵 عدّاد الدولارات + حالة العمولة + سحب
        txtDollarCounter = view.findViewById(R.id.txt_dollar_counter)
        txtCommissionStatus = view.findViewById(R.id.txt_commission_status)
        btnWithdraw = view.findViewById(R.id.btn_withdraw)
        // Visible only for hosts and agents as set by the user listener; the dialog first checks
        // for a pending request.
        btnWithdraw.setOnClickListener { showWithdrawDialog() }
        // 📬 إشعارات الهدايا الواردة — زر فتح الصندوق
        btnGiftInbox = view.findViewById(R.id.btn_gift_inbox)
        btnGiftInbox.setOnClickListener { showInboxDialog() }
        // 🎁 زر الدعوة — يفتح InviteActivity
        view.findViewById<Button>(R.id.btn_profile_invite).setOnClickListener {
            // Opens InviteActivity with no extras.
            startActivity(android.content.Intent(requireContext(), InviteActivity::class.java))
        }
        // زر الإعدادات: نفعّل شريط التنقل السفلي ليعرض شاشة الإعدادات
        btnSettings.setOnClickListener {
            // Switches screens by selecting the settings item on the activity's bottom navigation,
            // so the navigation's own selection handling does the switch instead of this fragment.
            val bottomNav = requireActivity().findViewById<com.google.android.material.bottomnavigation.BottomNavigationView>(R.id.bottomNavigationView)
            bottomNav.setSelectedItemId(R.id.nav_settings)
        }

        // 🎖️ شارة الرانك + بطاقة الرانك + زر "لوحة الترتيب"
        tvRankBadge = view.findViewById(R.id.tvRankBadge)
        imgRankBadge = view.findViewById(R.id.imgRankBadge)
        btnRankPanel = view.findViewById(R.id.btnRankPanel)
        llRankCard = view.findViewById(R.id.llProfileRankCard)
        llAgencyCard = view.findViewById(R.id.llAgencyCard)
        btnRankPanel.setOnClickListener {
            startActivity(Intent(requireContext(), RankPanelActivity::class.java))
        }

        // 💬 زر المحادثات الخاصة — يفتح ConversationsActivity
        view.findViewById<Button>(R.id.btn_my_chats).setOnClickListener {
            // تشغيل على واجهة اليوزر (مطلوب UI thread)
            requireActivity().runOnUiThread {
                // Opens ConversationsActivity with no extras.
                startActivity(Intent(requireContext(), ConversationsActivity::class.java))
            }
        }
        // 👥 زر قائمة الأصدقاء
        view.findViewById<Button>(R.id.btn_my_friends).setOnClickListener {
            startActivity(Intent(requireContext(), FriendsActivity::class.java))
        }
        // 📺 سوق الإعلانات
        view.findViewById<Button>(R.id.btn_ads_market).setOnClickListener {
            requireActivity().runOnUiThread {
                // Opens AdsMarketActivity with no extras.
                startActivity(Intent(requireContext(), AdsMarketActivity::class.java))
            }
        }

        // عرض الصورة المحفوظة
        loadSavedPhoto()
        // Called after loadSavedPhoto so a locally saved picture appears before the first database
        // update; every user and active update then calls loadSavedPhoto again.
        loadUser()

// تغيير الاسم — يكتب على rvdb
        btnEditName.setOnClickListener {
            // Does nothing without a session, so no dialog opens.
            val uid = AppSession.uid() ?: return@setOnClickListener
            val input = EditText(requireContext())
            AlertDialog.Builder(requireContext())
                .setTitle("Change Name")
                .setView(input)
                .setPositiveButton("Save") { _, _ ->
                    val newName = input.text.toString().trim()
                    // A blank or all-space entry is dropped without a write or message; the
                    // outcome of a real write is handled by ProfileNameChanged and
                    // ProfileNameChangeFailed, and the label is refreshed by the user listener.
                    if (newName.isNotEmpty()) {
                        db.child("users").child(uid).child("name").setValue(newName)
                            .addOnSuccessListener(ProfileNameChanged(this, newName))
                            .addOnFailureListener(ProfileNameChangeFailed(this))
                    }
                }
                .setNegativeButton("Cancel", null)
                .show()
        }

        // 📝 النبذة القصيرة (شورت)
        btnEditBio.setOnClickListener {
            // With no session the dialog is not shown.
            val uid = AppSession.uid() ?: return@setOnClickListener
            val input = EditText(requireContext()).apply {
                setText(bioText)
                hint = L10n.t("اكتب نبذة قصيرة عنك")
            }
            AlertDialog.Builder(requireContext())
                .setTitle(L10n.t("📝 النبذة القصيرة (شورت)"))
                .setView(input)
                .setPositiveButton(L10n.t("حفظ")) { _, _ ->
                    val newBio = input.text.toString().trim()
                    // An empty bio is allowed and is saved as an empty string; the local text and
                    // visibility are changed at once without waiting for the write, and the user
                    // listener later sets the same values.
                    db.child("users").child(uid).child("bio").setValue(newBio)
                    bioText = newBio
                    profileBio.text = if (newBio.isEmpty()) "" else "📝 $newBio"
                    profileBio.visibility = if (newBio.isEmpty()) View.GONE else View.VISIBLE
                }
                .setNegativeButton(L10n.t("تراجع"), null)
                .show()
        }

        // تغيير الصورة
        btnChangePhoto.setOnClickListener {
            // Restricts the picker to image MIME types; handlePhotoPicked then decides between the
            // animated and the still path.
            imagePicker.launch("image/*")
        }

        // نسخ المعرف العام
        btnCopyId.setOnClickListener {
            val clipboard = requireContext().getSystemService(ClipboardManager::class.java)
            // Copies the same string renderProfileId shows, without the "ID: " prefix, so an
            // active special ID is copied instead of the raw displayId.
            val textToCopy = StoreRepository.displayIdOverride(pureDisplayId, lastActive)
            clipboard.setText(textToCopy)
            Toast.makeText(requireContext(), "ID Copied!", Toast.LENGTH_SHORT).show()
        }

        // Logging out removes no listeners here; that happens in onDestroyView when the view is
        // torn down.
        btnLogout.setOnClickListener {
            // Only the auth session is ended here; MainActivity's auth state listener then sends
            // the signed-out user to LoginActivity.
            auth.signOut()
            Toast.makeText(requireContext(), "Logged out", Toast.LENGTH_SHORT).show()
        }

        // --- الجنس ---
        btnGender.setOnClickListener { showGenderDialog() }
    }

    private fun showGenderDialog() {
        // Index 0 is saved as "male" and index 1 as "female"; the labels go through L10n.t and are
        // mapped to English in the companion's table.
        val genders = arrayOf(L10n.t("🚹 شب"), L10n.t("🚺 بنت"))
        AlertDialog.Builder(requireContext())
            .setTitle(L10n.t("حدّد جنسك"))
            .setSingleChoiceItems(genders, -1) { _, which ->
                val value = if (which == 0) "male" else "female"
                saveGender(value)
            }
            .setNegativeButton(L10n.t("إلغاء"), null)
            .show()
    }

    private fun saveGender(gender: String) {
        val uid = AppSession.uid() ?: return
        // The field changes before the write finishes and is not rolled back on failure; the
        // button label is only updated by the user listener.
        currentGender = gender
        db.child("users").child(uid).child("gender").setValue(gender)
            .addOnSuccessListener {
                Toast.makeText(requireContext(), L10n.t("تم حفظ الجنس ✓"), Toast.LENGTH_SHORT).show()
            }
            .addOnFailureListener {
                Toast.makeText(requireContext(), L10n.t("فشل الحفظ"), Toast.LENGTH_SHORT).show()
            }
    }

    /**
     * A fixed file name in app-private storage, so each new still picture overwrites the previous
     * one.
     */
    private fun getProfileFile(): File = File(requireContext().filesDir, "profile_photo.jpg")


    /**
     * فحص Magic Bytes الحقيقية للملف إلى جانب MIME.
     * GIF يبدأ دائماً بـ "GIF87a" أو "GIF89a" = 6 بايت.
     */
    private fun handlePhotoPicked(uri: Uri) {
        // A failing content resolver is treated as an unknown type, which sends the pick to the
        // byte check instead of failing.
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
                // A single read call may return fewer bytes than asked, so this loops until the
                // buffer is full or the stream ends; for example reads of 4 and then 2 bytes still
                // fill all six.
                while (read < buf.size) {
                    val n = stream.read(buf, read, buf.size - read)
                    if (n <= 0) break
                    read += n
                }
                if (read == buf.size) buf else null
            }
        } catch (_: Throwable) { null }
        // A file is treated as animated when either the MIME type or the leading bytes say so;
        // only if both fail does it take the still JPEG path.
        if (GifMeta.looksGif(magic)) { handleGifPick(uri); return }
        // 3) صورة عادية → مسار الـ JPG.
        savePhotoLocally(uri)
    }

    /** يمشي مسار GIF: يتحقق VIP (مسموح من 1 حتى 10) ثم يرفع ويخزّن URL في gifAvatar. */
    private fun handleGifPick(uri: Uri) {
        // The VIP check reads the whole user node once instead of using the listener fields, so it
        // is decided on current server data at pick time.
        val uid = AppSession.uid() ?: return
        // الصور المتحركة (GIF) مسموحة فقط عند VIP مُفعَّل داخل المدة (1–10).
        db.child("users").child(uid).get().addOnSuccessListener { me ->
            if (!isAdded || activity == null) return@addOnSuccessListener
            val active = StoreRepository.readActive(me.child("active"))
            val rawVip = me.child("vip").value?.toString()?.toIntOrNull() ?: 0
            // An active upgrade level above zero wins; otherwise the stored level is clamped to
            // 1..10 and zero stays zero. Example: no active upgrade and stored 14 gives 10; stored
            // 0 gives 0, which VipGlow.isActive then checks.
            val lvl = StoreRepository.activeVipLevel(active).takeIf { it > 0 }
                ?: if (rawVip > 0) rawVip.coerceIn(1, 10) else 0
            // Rejected picks stop here, so nothing is read, uploaded or written.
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
        // Only the start is announced here; success and failure messages come from
        // UploadGifSuccessCallback and UploadGifErrorCallback.
        if (isAdded) Toast.makeText(requireContext(),
            L10n.t("⏳ جارٍ رفع الصورة المتحركة..."), Toast.LENGTH_SHORT).show()
        // Takes a background block, a result handler and an error handler; any exception thrown in
        // the first block reaches UploadGifErrorCallback, so every check below fails by throwing.
        RvHttp.asyncResult(
            {
                // قراءة الملف + فحوصات الحجم/المدة + الرفع، كلها خارج الخيط الرئيسي.
                // أي إشكال يُلقي استثناءً بنص عربي جاهز (يُلتقط عبر onError).
                val bytes = requireContext().contentResolver.openInputStream(uri)
                    ?.use { it.readBytes() }
                    ?: throw Exception(L10n.t("❌ تعذّرت قراءة الملف"))
                if (bytes.isEmpty())
                    throw Exception(L10n.t("❌ تعذّرت قراءة الملف"))
                // GIF_MAX_BYTES = 30L * 1024 * 1024 = 31,457,280 bytes.
                if (bytes.size > GIF_MAX_BYTES)
                    throw Exception(L10n.t("❌ حجم الصورة المتحركة يتجاوز 30MB"))
                // If GifMeta.totalMs returns null the duration rule is skipped and only the size
                // limit applies; otherwise anything over GIF_MAX_MS, 25,000 ms, is refused.
                val ms = GifMeta.totalMs(bytes)
                if (ms != null && ms > GIF_MAX_MS)
                    throw Exception(L10n.t("❌ المدة القصوى 25 ثانية"))
                // The file name is built from the uid, so each user's animated picture uses one
                // name on the server.
                val resp = RvHttp.uploadMultipart(
                    "/storage/avatars", "file", "avatar_$uid.gif", bytes, "image/gif"
                )
                // A non-OK HTTP status throws with the numeric code, which the error callback
                // receives.
                if (!resp.ok) throw Exception("HTTP ${resp.code}")
                @Suppress("UNCHECKED_CAST")
                val j = RvJson.parse(resp.body) as? Map<String, Any?>
                (j?.get("url") as? String)?.takeIf { it.isNotEmpty() }
                    ?: throw Exception(L10n.t("❌ فشل رفع الصورة المتحركة"))
            },
            { rel ->
                if (!isAdded || activity == null) return@asyncResult
                // The server returns a path; the server's base URL is prepended before storing it.
                val full = RvHttp.baseUrl.trimEnd('/') + rel
                val ref = db.child("users").child(uid).child("gifAvatar")
                // The full URL is written to the user node; the user listener then copies it into
                // gifAvatarUrl and loadSavedPhoto shows it.
                ref.setValue(full).addOnSuccessListener(UploadGifSuccessCallback(this, full))
                    .addOnFailureListener(UploadGifErrorCallback(this))
            },
            UploadGifErrorCallback(this)
        )
    }

    /** يطبّق/يُعيد تطبيق تأثير اسم VIP حسب المستوى الحالي. آمن قبل بناء الواجهة. */
    private fun applyNameGlow() {
        // Returns before the view exists or after it is gone, so callers such as refreshVipLevel
        // may run at any time without touching profileName.
        if (!isAdded || view == null) return
        // ثبّت التأثير: لا تُعِد إنشاء المؤثر إلا عند تغيّر المستوى لتفادي الوميض على کل تحديث.
        if (currentVipLevel == lastGlowLevel && nameGlowAnim?.isRunning == true) return
        lastGlowLevel = currentVipLevel
        nameGlowAnim?.cancel()
        // The previous animator is cancelled first so two animators never drive the same view;
        // VipGlow.applyPulse may return null, which the checks above handle.
        nameGlowAnim = VipGlow.applyPulse(profileName, currentVipLevel, 7f)
    }

    /**
     * يحدّث مستوى توهّج الاسم من الترقية الفعّالة، وإلا من مستوى VIP الخام،
     * ثم يطبّقه عبر applyNameGlow.
     */
    private fun refreshVipLevel() {
        // Same rule as the GIF check: active upgrade level if above zero, else stored level
        // clamped to 1..10, else 0. Called by both the active and the user listener, since either
        // can change the result.
        val lvl = StoreRepository.activeVipLevel(lastActive).takeIf { it > 0 }
            ?: if (rawVipLevel > 0) rawVipLevel.coerceIn(1, 10) else 0
        currentVipLevel = lvl
        applyNameGlow()
    }

    private fun savePhotoLocally(uri: Uri) {
        try {
            // On API 28 and later the decoded bitmap is copied into an ARGB_8888 bitmap so the
            // later compress and scale calls work on ordinary pixel memory; older versions decode
            // through MediaStore.
            val bitmap = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                ImageDecoder.decodeBitmap(
                    ImageDecoder.createSource(requireContext().contentResolver, uri)
                ).copy(Bitmap.Config.ARGB_8888, false)
            } else {
                MediaStore.Images.Media.getBitmap(requireContext().contentResolver, uri)
            }
            val savedFile = getProfileFile()
            // The local copy keeps the picture's full size at JPEG quality 85; only the uploaded
            // copy is scaled down.
            FileOutputStream(savedFile).use { out ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out)
            }
            // ★ صورة عادية ⇒ امسح أي GIF سابق فوراً.
            gifAvatarUrl = ""; shownGifUrl = ""; showingGif = false
            db.child("users").child(AppSession.uid() ?: "").child("gifAvatar").removeValue()
            // The path is stored before loadSavedPhoto runs, which reads it back to show the new
            // file.
            prefs.edit().putString("photo_path", savedFile.absolutePath).apply()

            // The local file is shown first, then uploaded; the toast below only reports the local
            // save.
            loadSavedPhoto()
            uploadPhoto(bitmap)

            Toast.makeText(requireContext(), "Photo saved!", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Toast.makeText(requireContext(), "Failed to save photo", Toast.LENGTH_SHORT).show()
        }
    }


    /** يصغّر الصورة بحيث لا يتجاوز أطول ضلع فيها max. */
    private fun scaleToMax(src: Bitmap, max: Int): Bitmap {
        // Keeps the aspect ratio and never scales up. Example: 2000x1000 with max 512 gives f =
        // 0.256 and 512x256; a 400x300 bitmap is returned unchanged.
        val w = src.width; val h = src.height
        // A bitmap with no size is returned as is, which avoids dividing by zero below.
        if (w <= 0 || h <= 0) return src
        val side = if (w > h) w else h
        if (side <= max) return src
        val f = max.toFloat() / side
        // Each side is at least 1 pixel, so a very thin picture never yields a zero-sized bitmap.
        return Bitmap.createScaledBitmap(src, (w * f).toInt().coerceAtLeast(1), (h * f).toInt().coerceAtLeast(1), true)
    }

    /**
     * Uploads a copy at most 512 pixels on its longer side at quality 85; the full-size file stays
     * local.
     */
    private fun uploadPhoto(bitmap: Bitmap) {
        val uid = AppSession.uid() ?: return
        val scaled = scaleToMax(bitmap, 512)
        val out = ByteArrayOutputStream()
        scaled.compress(Bitmap.CompressFormat.JPEG, 85, out)
        val bytes = out.toByteArray()

        // The request runs in the background; the second lambda gets the returned URL, the third
        // gets the exception.
        RvHttp.asyncResult(
            { RvHttp.uploadPhotoRequest(uid, bytes) },
            { url ->
                if (!isAdded || activity == null) return@asyncResult
                // Relative paths returned by the server are made absolute
                val fullUrl = if (url.startsWith("http")) url
                              else RvHttp.baseUrl.trimEnd('/') + url
                // Saving the URL to "image" makes it the database picture used on devices where
                // the local file is absent.
                db.child("users").child(uid).child("image")
                    .setValue(fullUrl)
                    .addOnSuccessListener { if (isAdded) loadSavedPhoto() }
                    .addOnSuccessListener(UploadPhotoSuccessCallback(this))
                    .addOnFailureListener(UploadPhotoErrorCallback(this))
            },
            { e ->
                if (!isAdded || activity == null) return@asyncResult
                // Upload failed: store a small inline thumbnail instead
                val thumb = scaleToMax(bitmap, 128)
                val thumbOut = ByteArrayOutputStream()
                thumb.compress(Bitmap.CompressFormat.JPEG, 60, thumbOut)
                val thumbB64 = "data:image/jpeg;base64," + Base64.encodeToString(
                    thumbOut.toByteArray(), Base64.NO_WRAP
                )
                db.child("users").child(uid).child("image").setValue(thumbB64)
                Toast.makeText(requireContext(), L10n.t("❌ فشل رفع الصورة") + ": ${e.message}", Toast.LENGTH_LONG).show()
            }
        )
    }

    /**
     * Picks the picture in this order: the animated URL when it is set and the VIP level is
     * active, then the locally saved file, then the database "image" field, then "photoUrl". It is
     * called after every user and active update, so each branch must be cheap to repeat.
     */
    fun loadSavedPhoto() {
        // VIP يستخدم صورة GIF متحركة بدل الصورة الثابتة
        if (gifAvatarUrl.isNotBlank() && VipGlow.isActive(currentVipLevel)) {
            // A load starts only when switching into GIF mode or when the URL changes; repeated
            // calls with the same URL return without reloading.
            if (!showingGif || shownGifUrl != gifAvatarUrl) {
                showingGif = true
                shownGifUrl = gifAvatarUrl
                VipGlow.clipCircle(profileImage, true)
                Glide.with(this)
                    .load(gifAvatarUrl)
                    .centerCrop()
                    .into(profileImage)
            }
            return
        }
        // Leaving GIF mode undoes the circular clip and clears Glide's request on the view, so the
        // still picture below is not replaced by an animation still loading.
        if (showingGif) {
            showingGif = false
            shownGifUrl = ""
            VipGlow.clipCircle(profileImage, false)
            runCatching { Glide.with(this).clear(profileImage) }
        }

        // A stored path whose file has been deleted falls through to the database lookup.
        val savedPath = prefs.getString("photo_path", null)
        if (savedPath != null) {
            val file = File(savedPath)
            if (file.exists()) {
                Glide.with(this)
                    .asBitmap()
                    .load(file)
                    .into(ProfileSavedPhotoTarget(this, profileImage))
                return
            }
        }

        // Without a session there is nothing to look up and the image stays as it is.
        val uid = AppSession.uid() ?: return
        // جلب الصورة من قاعدة البيانات
        db.child("users").child(uid).child("image")
            .get()
            .addOnSuccessListener { snap ->
                if (!isAdded || activity == null) return@addOnSuccessListener
                // Any non-empty value is handed to Glide as a URL; this also covers the data-URI
                // thumbnail stored when an upload fails.
                val url = snap.value?.toString()
                if (!url.isNullOrEmpty()) {
                    Glide.with(this)
                        .asBitmap()
                        .load(url)
                        .into(ProfileSnapshotPhotoTarget(this, profileImage))
                } else {
                    // Older or other profiles may keep the picture under "photoUrl";
                    // ProfileSnapshotPhotoHandler handles that second read.
                    db.child("users").child(uid).child("photoUrl")
                        .get()
                        .addOnSuccessListener(ProfileSnapshotPhotoHandler(this))
                }
            }
    }

    /**
     * Public so the Glide targets can deliver their result; a null bitmap is ignored, and if the
     * circular crop throws the uncropped bitmap is shown instead.
     */
    fun applyProfileBitmap(bitmap: Bitmap?) {
        bitmap ?: return
        try {
            profileImage.setImageBitmap(AvatarRenderer.circle(bitmap))
        } catch (e: Exception) {
            profileImage.setImageBitmap(bitmap)
        }
    }

    /**
     * Attaches four listeners in this order: inbox, store, active and the user node; each is saved
     * in a field so onDestroyView can remove it. Without a session nothing is attached.
     */
    private fun loadUser() {
        val uid = AppSession.uid() ?: return

        // Recorded before any listener is attached so teardown always has the uid these paths were
        // built from.
        listenerUid = uid
        StoreRepository.ensureFramesLoaded(db.child("frames"))
        // The one-time read of the store node runs only after the ads data is loaded, and its
        // result goes to ProfileLoadUserHandler.
        StoreRepository.ensureAdsLoaded(db.child("ads")) {
            db.child("users").child(uid).child("store").get()
                .addOnSuccessListener(ProfileLoadUserHandler(this))
        }
        StoreRepository.ensureExtraItemsLoaded(db)

        // يحمّل الأرقام المميّزة ثم يرسم رقم الـ ID
        StoreRepository.ensureSpecialIdsLoaded(db) { renderProfileId() }

        // صندوق الهدايا: عدد الهدايا غير المفعَّلة
        inboxListener = db.child("users").child(uid).child("inbox")
            .addValueEventListener(object : ValueEventListener {
                override fun onDataChange(snap: DataSnapshot) {
                    // Counts gifts whose "activated" is not exactly true; a missing, false or
                    // unparsable value is counted. Example: three gifts with one activated gives
                    // 2.
                    val pending = snap.children.count {
                        it.child("activated").value?.toString()?.toBoolean() != true
                    }
                    btnGiftInbox.text = if (pending > 0)
                        "🎁 صندوق الهدايا (عندك $pending)" else L10n.t("🎁 صندوق الهدايا")
                }
                override fun onCancelled(error: DatabaseError) {}
            })

        // مخزون المتجر الحيّ
        ownedListener = db.child("users").child(uid).child("store")
            .addValueEventListener(object : ValueEventListener {
                // Every change to the store node rebuilds ownedItems and the rows, so expired
                // items disappear on the next update.
                override fun onDataChange(snap: DataSnapshot) { refreshOwnedStore(snap) }
                override fun onCancelled(error: DatabaseError) {}
            })

        // عناصر المتجر المُفعَّلة (active/) — الإطار والوسام
        activeListener = db.child("users").child(uid).child("active")
            .addValueEventListener(object : ValueEventListener {
                override fun onDataChange(snap: DataSnapshot) {
                    // The parsed map is kept in lastActive before refreshVipLevel and
                    // renderProfileId run, because both read it.
                    val active = StoreRepository.readActive(snap)
                    lastActive = active
                    currentFrameId = active["frames"] ?: ""
                    // 👑 مستوى VIP
                    refreshVipLevel()

                    // 👑 أجنحة VIP حسب المستوى المفعَّل
                    val vipLvl = StoreRepository.activeVipLevel(active)
                    // Wings appear only for an active upgrade level; a stored VIP level alone does
                    // not show them.
                    if (vipLvl > 0) {
                        imgProfileVip.setImageDrawable(
                            VipBadgeRenderer.goldenWings(
                                imgProfileVip.context, vipLvl, 132))
                        imgProfileVip.visibility = View.VISIBLE
                    } else {
                        imgProfileVip.setImageBitmap(null)
                        imgProfileVip.visibility = View.GONE
                    }

                    // Live-preview of the active frame around the user's own photo
                    val frameBmp = AvatarRenderer.frameBitmap(currentFrameId.ifBlank { null })
                    if (frameBmp != null) {
                        imgProfileFrame.setImageBitmap(frameBmp)
                        AvatarRenderer.startFrameAnimation(imgProfileFrame, currentFrameId.ifBlank { null })
                    } else {
                        AvatarRenderer.stopFrameAnimation(imgProfileFrame)
                        imgProfileFrame.setImageBitmap(null)
                    }

                    // The showcase text is built from both the parsed active map and every active
                    // entry.
                    val activeAll = StoreRepository.readActiveAll(snap)
                    val showcase = StoreRepository.profileShowcase(active, activeAll)
                    tvShowcase.text = if (showcase.isEmpty())
                        L10n.t("🛍️ المتجر: لا عناصر مفعّلة") else "🛍️ $showcase"

                    // العناصر التي لم تنتهِ مدتها: [نوع:مُعرَّف]
                    activeIds.clear()
                    // One timestamp is used for the whole scan; entries are read as category
                    // children holding item children whose value is an expiry time in
                    // milliseconds.
                    val exNow = System.currentTimeMillis()
                    for (cat in snap.children) {
                        val k = cat.key ?: continue
                        for (it in cat.children) {
                            val id = it.key ?: continue
                            val until = (it.value as? Number)?.toLong() ?: 0L
                            // A non-numeric value counts as expiry 0 and is never active. Example:
                            // key "badges", item "star" with an expiry an hour ahead adds
                            // "badges:star".
                            if (until > exNow) activeIds.add("$k:$id")
                        }
                    }

                    // The rows, the ID and the picture all depend on what this update just
                    // changed, so they are redrawn in this order after the fields are set.
                    buildStoreRows()          // يُعيد رسم الإطارات بـ [مُفعَّل]
                    renderProfileId()         // يعيد رسم رقم ID بالإطار الجديد فوقه
                    loadSavedPhoto()          // يعيد رسم صورة البروفايل داخل الإطار الجديد
                }
                override fun onCancelled(error: DatabaseError) {}
            })

        userListener = db.child("users").child(uid).addValueEventListener(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // Falls back to "User" when the name is missing.
                profileName.text = snapshot.child("name").value?.toString() ?: "User"
                // 👑 VIP المخزَّن
                rawVipLevel = snapshot.child("vip").value?.toString()?.toIntOrNull() ?: 0
                refreshVipLevel()

                // Trimmed and empty when missing; an empty URL makes loadSavedPhoto use the still
                // picture.
                gifAvatarUrl = snapshot.child("gifAvatar").value?.toString()?.trim().orEmpty()

                bioText = snapshot.child("bio").value?.toString() ?: ""
                profileBio.text = if (bioText.isNotEmpty()) "📝 $bioText" else ""
                profileBio.visibility = if (bioText.isNotEmpty()) View.VISIBLE else View.GONE

                // ── الرتبة (Admin/Owner/SuperAdmin) — بطاقة وشارة، تُحدَّث عند تغيّرها ──
                val rank = RankEngine.rankOf(snapshot)
                if (rank != lastRank) {
                    lastRank = rank
                    if (rank.isNotEmpty()) {
                        llRankCard.visibility = View.VISIBLE
                        tvRankBadge.visibility = View.VISIBLE
                        tvRankBadge.text = RankEngine.rankLabel(rank)
                        tvRankBadge.setTextColor(
                            when (rank) {
                                "admin"      -> Color.parseColor("#00E5FF")
                                "owner"      -> Color.parseColor("#FFD700")
                                "superAdmin" -> Color.parseColor("#FF6A00")
                                else         -> Color.parseColor("#E040FB")
                            }
                        )
                        // شارة الرتبة الكبيرة
                        val badgePx = (130 * resources.displayMetrics.density).toInt()
                        // The badge size is 130 dp in pixels, e.g. 260 pixels at density 2.0.
                        imgRankBadge.setImageDrawable(
                            RankBadgeRenderer.drawable(rank, badgePx))
                        imgRankBadge.visibility = View.VISIBLE
                        btnRankPanel.visibility = View.VISIBLE
                    } else {
                        llRankCard.visibility = View.GONE
                        tvRankBadge.visibility = View.GONE
                        imgRankBadge.setImageBitmap(null)
                        imgRankBadge.visibility = View.GONE
                        btnRankPanel.visibility = View.GONE
                    }
                }

                llRankCard.visibility = if (rank.isNotEmpty()) View.VISIBLE else View.GONE
                btnRankPanel.visibility = if (rank.isNotEmpty()) View.VISIBLE else View.GONE

                // Missing displayId shows "N/A", which is also what the copy button and withdrawal
                // requests then use.
                pureDisplayId = snapshot.child("displayId").value?.toString() ?: "N/A"
                renderProfileId()

                currentGender = snapshot.child("gender").value?.toString() ?: "none"
                btnGender.text = when (currentGender) {
                    "male" -> L10n.t("🚹 الجنس: شب — اضغط للتغيير")
                    "female" -> L10n.t("🚺 الجنس: بنت — اضغط للتغيير")
                    else -> L10n.t("🚻 حدّد الجنس (شب / بنت)")
                }

                // Coins and diamonds are shown as their raw stored values, or 0 when missing.
                tvCoins.text = (snapshot.child("coins").value ?: 0).toString()
                tvDiamonds.text = (snapshot.child("diamonds").value ?: 0).toString()

                // === لوحة وكيل الجملة (تظهر فقط للوكلاء المعتمدين isAgent:true) ===
                currentDiamonds = snapshot.child("diamonds").value?.toString()?.toLongOrNull() ?: 0L
                // Only the exact text "true" enables agent mode here.
                val isAgent: Boolean = snapshot.child("isAgent").value?.toString()?.toBoolean() ?: false
                btnAgentSend.visibility = if (isAgent) View.VISIBLE else View.GONE
                if (isAgent) {
                    // The agent wallet is parsed from text, so a numeric or string value both
                    // work; anything else shows 0.
                    val wallet : Long = snapshot.child("agentWallet").value?.toString()?.toLongOrNull() ?: 0L
                    txtAgentWallet.visibility = View.VISIBLE
                    txtAgentWallet.text = "🅿️ محفظتي: $wallet 🪙"
                } else {
                    txtAgentWallet.visibility = View.GONE
                }

                // ── بطاقة الوكالة (مضيف / وكيل / لوحة تحكم) ──
                val userType = snapshot.child("userType").value?.toString() ?: "user"
                // Decides whether the agency card offers opening an agency; host and agent have
                // their own branches regardless of this value.
                val agencyOpen = RankEngine.canOpenAgencies(snapshot)
                val agencyAgentId = snapshot.child("agentId").value?.toString() ?: ""
                // Hosts see their agency id, their balance with its dollar value from
                // WithdrawEngine.dollarsFromDiamonds, the multiples rule and the withdraw button,
                // but not the manage button.
                if (userType == "host") {
                    llAgencyCard.visibility = View.VISIBLE
                    btnManageAgency.visibility = View.GONE
                    txtAgencyInfo.visibility = View.VISIBLE
                    txtDollarCounter.visibility = View.GONE
                    txtCommissionStatus.visibility = View.GONE
                    txtAgencyInfo.text = "🏢 مضيف لدى الوكالة: $agencyAgentId"
                    val existingDiamonds = snapshot.child("diamonds").value?.toString()?.toLongOrNull() ?: 0L
                    txtDollarCounter.visibility = View.VISIBLE
                    txtDollarCounter.text = "💵 رصيدك: $existingDiamonds 💎 = ${WithdrawEngine.dollarsFromDiamonds(existingDiamonds)} $"
                    txtCommissionStatus.visibility = View.VISIBLE
                    txtCommissionStatus.text = L10n.t("السحب فقط بمضاعفات 250K = 5$ (الحد الأدنى 250K)")
                    btnWithdraw.visibility = View.VISIBLE
                } else if (userType == "agent") {
                    // Agents also get the manage button, whose label depends on whether they may
                    // open agencies, and a commission note instead of the multiples rule.
                    llAgencyCard.visibility = View.VISIBLE
                    btnManageAgency.visibility = View.VISIBLE
                    txtAgencyInfo.visibility = View.VISIBLE
                    txtDollarCounter.visibility = View.GONE
                    txtCommissionStatus.visibility = View.GONE
                    btnManageAgency.text = L10n.t(if (agencyOpen) "📝 فتح / إدارة وكالتي" else "🏢 إدارة وكالتي")
                    txtAgencyInfo.text = "🏢 وكيل — الوكالة: $agencyAgentId"
                    val agentDiamonds = snapshot.child("diamonds").value?.toString()?.toLongOrNull() ?: 0L
                    txtDollarCounter.visibility = View.VISIBLE
                    txtDollarCounter.text = "💵 رصيدك: $agentDiamonds 💎 = ${WithdrawEngine.dollarsFromDiamonds(agentDiamonds)} $"
                    txtCommissionStatus.visibility = View.VISIBLE
                    txtCommissionStatus.text = L10n.t("تسل\u064e\u0651م عمولتك داخل إدارة الوكالة (يوم 1 أو 16)")
                    btnWithdraw.visibility = View.VISIBLE
                } else if (agencyOpen) {
                    // مؤهَّل لفتح وكالة وليس مضيفاً ولا وكيلاً
                    llAgencyCard.visibility = View.VISIBLE
                    // Users who are neither host nor agent but may open agencies see only the
                    // manage button, with no agency text.
                    btnManageAgency.visibility = View.VISIBLE
                    btnManageAgency.text = L10n.t("📝 فتح / إدارة وكالة")
                    txtAgencyInfo.visibility = View.GONE
                } else {
                    // ليس مضيفاً ولا وكيلاً ولا مؤهَّلاً → إخفاء البطاقة كليةً
                    llAgencyCard.visibility = View.GONE
                    // Everyone else gets no agency card at all.
                    btnManageAgency.visibility = View.GONE
                    txtAgencyInfo.visibility = View.GONE
                }

                tvFollowers.text = "Followers: ${snapshot.child("followers").value ?: 0}"
                tvFollowing.text = "Following: ${snapshot.child("following").value ?: 0}"

                // Null when missing or not a whole number; a missing value is then written below
                // and replaced by the current time for this calculation.
                val createdAt = snapshot.child("createdAt").value?.toString()?.toLongOrNull()
                val giftsSent = snapshot.child("giftsSent").value?.toString()?.toLongOrNull() ?: 0L
                val giftsReceived = snapshot.child("giftsReceived").value?.toString()?.toLongOrNull() ?: 0L
                // Accepts a stored number or a numeric string; a string such as "1500.7" becomes
                // 1500, and anything else gives 0.
                val supportSent = (snapshot.child("supportSent").value as? Number)?.toLong()
                    ?: snapshot.child("supportSent").value?.toString()?.toDoubleOrNull()?.toLong() ?: 0L
                val supportReceived = (snapshot.child("supportReceived").value as? Number)?.toLong()
                    ?: snapshot.child("supportReceived").value?.toString()?.toDoubleOrNull()?.toLong() ?: 0L

                // Missing counters are initialised with zero, or the current time for createdAt;
                // each of these writes changes the node, so the listener fires again with the
                // filled values.
                if (createdAt == null) db.child("users").child(uid).child("createdAt")
                    .setValue(System.currentTimeMillis())
                if (snapshot.child("giftsSent").value == null) db.child("users").child(uid)
                    .child("giftsSent").setValue(0)
                if (snapshot.child("giftsReceived").value == null) db.child("users").child(uid)
                    .child("giftsReceived").setValue(0)
                if (snapshot.child("supportSent").value ==   null) db.child("users").child(uid)
                    .child("supportSent").setValue(0L)
                if (snapshot.child("supportReceived").value == null) db.child("users").child(uid)
                    .child("supportReceived").setValue(0L)

                // The level comes from account age and the two support totals; the stored level is
                // only ever raised below.
                val levelInfo = LevelEngine.calculate(
                    createdAt ?: System.currentTimeMillis(), supportSent, supportReceived
                )

                // ترقية الليڤل في الداتابيس
                // + المستوى الإضافي (levelBonus)
                val levelBonus = snapshot.child("levelBonus").value?.toString()?.toIntOrNull() ?: 0
                // The bonus from "levelBonus" is added on top; a missing or non-numeric bonus is
                // 0.
                val totalLevel = levelInfo.level + levelBonus
                val currentLevel = (snapshot.child("level").value as? Number)?.toInt()
                    ?: snapshot.child("level").value?.toString()?.toDoubleOrNull()?.toInt()
                // المستوى الجديد: الأعلى بين (المعلن + البونص) والمحفوظ أصلاً (حماية من إنقاصه)
                val newStored = if (currentLevel == null) totalLevel else maxOf(currentLevel, totalLevel)
                // Only a missing level or a higher computed total is written. Example: stored 20
                // and computed 18 shows 20 with no write; stored 20 and computed 22 writes 22.
                if (currentLevel == null || totalLevel > currentLevel) {
                    db.child("users").child(uid).child("level").setValue(newStored.toInt())
                }
                tvLevel.text = "Level $newStored"
                tvBadge.text = levelInfo.title

                // The badge text is the level title, followed on a new line by the agent badge and
                // each non-blank promo when any exist.
                val agentBadge = snapshot.child("agentBadge").value?.toString().orEmpty()
                val promosStr = snapshot.child("promos").value?.toString().orEmpty()
                // Promos are stored as one string separated by "|"; empty parts are dropped.
                val activePromos = promosStr.split("|").filter { it.isNotBlank() }
                val gold = (listOf(agentBadge) + activePromos).filter { it.isNotBlank() }.joinToString("  ")
                if (gold.isNotBlank()) {
                    tvBadge.text = "${levelInfo.title}\n$gold"
                }

                // Example: level 16 gives 112 % 100 = 12 on the progress bar.
                val progress = (levelInfo.level * 7) % 100
                // Distance to the next multiple of 200,000. Example: 450,000 sent gives 200,000 -
                // 50,000 = 150,000; an exact multiple such as 400,000 gives a full 200,000.
                val needA4 = 200000L - (supportSent % 200000L)
                val needA5 = 200000L - (supportReceived % 200000L)
                tvXP.text = "Age: ${levelInfo.ageLevel} | Supporter: ${levelInfo.supporterLevel} (💰$needA4 حتى 200k) | Supported: ${levelInfo.supportedLevel} (💎$needA5 حتى 200k)"
                progressXP.progress = progress

                tvGiftsSent.text = "Sent: $giftsSent"
                tvGiftsReceived.text = "Received: $giftsReceived"

                val online = snapshot.child("online").value?.toString()
                tvStatus.text = if (online == "true") "Online" else "Offline"

                // Each user update may change gifAvatar or the VIP level, so the picture is
                // re-decided here.
                loadSavedPhoto()
            }
            override fun onCancelled(error: DatabaseError) {}
        })
    }

    // ===== فكّ الأماس إلى كونز =====
    // الوحدة 50000 ماس = 40000 كونز

    private fun showUncashDialog() {
        // Checks against currentDiamonds from the last snapshot before opening; the final debit is
        // decided in the transaction.
        val s = AppSession.uid() ?: return
        // Below 50,000 an information dialog is shown instead of the input.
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
                // A non-numeric entry or anything under 50,000 is refused with a toast.
                if (amount == null || amount < 50_000) {
                    Toast.makeText(requireContext(), L10n.t("أدخل كمية صحيحة (50,000 على الأقل)"), Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                // Whole units of 50,000 each give 40,000 coins. Example: 120,000 gives 2 units and
                // 80,000 coins; the entered amount and the coins are passed on as they are.
                val coins = (amount / 50_000) * 40_000
                uncashDiamonds(s, amount, coins)
            }
            .setNegativeButton(L10n.t("إلغاء"), null).show()
    }

    private fun uncashDiamonds(uid: String, diamondAmount: Long, coinReward: Long) {
        // Runs as a transaction on the whole user node; UncashDiamondsHandler receives both
        // amounts, the fragment and the uid.
        db.child("users").child(uid).runTransaction(UncashDiamondsHandler(diamondAmount, coinReward, this, uid))
    }

    // ===== تحويل الكونز (تطبيق الوكيل) =====
    // يظهر فقط للمستخدمين المفعَّلين كوكلاء شحن (isAgent).
    // يحوّل كونز من رصيد الوكيل إلى رصيد مستخدم آخر عبر ID مزخرف 7 أرقام.

    private fun showAgentSendDialog() {
        // Rechecks isAgent and reads agentWallet from the database when the button is tapped,
        // rather than trusting the visibility set by the listener.
        val uid = AppSession.uid() ?: return
        // تحقّق من isAgent:true من قاعدة البيانات
        db.child("users").child(uid).child("isAgent").get().addOnSuccessListener {
            // Only the exact text "true" counts as an agent.
            if (it.value?.toString()?.toBoolean() != true) {
                Toast.makeText(requireContext(), L10n.t("❌ أنت لست وكيل شحن"), Toast.LENGTH_SHORT).show()
                return@addOnSuccessListener
            }
            db.child("users").child(uid).child("agentWallet").get().addOnSuccessListener { wallet ->
                    val balance = (wallet.value as? Number)?.toLong() ?: 0L
                    val view = layoutInflater.inflate(R.layout.dialog_agent_send, null)
                    view.findViewById<TextView>(R.id.agentBalance).text = "رصيدك: $balance 🪙"

                    AlertDialog.Builder(requireContext())
                        .setTitle("💸 تحويل كونز")
                        .setView(view)
                        .setPositiveButton(L10n.t("إرسال")) { _, _ ->
                            val target = view.findViewById<EditText>(R.id.agentTarget).text.toString().trim()
                            val amount = view.findViewById<EditText>(R.id.agentAmount).text.toString().trim().toLongOrNull()
                            // The target must be exactly seven digits and the amount above zero.
                            // Example: "1234567" with 500 passes; "123456", "12a4567" or amount 0
                            // fail.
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
        // A new random id is made for each call and sent as op_id with the target and amount.
        val opId = java.util.UUID.randomUUID().toString()
        val body = RvJson.stringify(mapOf("to" to targetDisplayId, "amount" to amount, "op_id" to opId))
        RvHttp.asyncResult(
            AgentSendCoinsRequest(body),
            { resp ->
                if (!resp.ok) {
                    val err = jsonError(resp.body) ?: "فشل التحويل"
                    Toast.makeText(requireContext(), "❌ $err", Toast.LENGTH_LONG).show()
                    return@asyncResult
                }
                val data = jsonObj(resp.body)
                // Missing or unparsable "coins_after" shows 0.
                val balanceAfter = jsonLong(data, "coins_after")
                Toast.makeText(
                    requireContext(),
                    "✅ أرسلت $amount 🪙 إلى $targetDisplayId\nرصيده الآن: $balanceAfter 🪙",
                    Toast.LENGTH_LONG,
                ).show()
                // The optional "referral" object's "status" selects an extra message: "paid" and
                // "pending" each have one, any other value or none shows nothing more.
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

    /**
     * Returns null for any body that does not parse or is not a JSON object, so callers need no
     * try block.
     */
    private fun jsonObj(text: String): Map<*, *>? = try {
        RvJson.parse(text) as? Map<*, *>
    } catch (e: Exception) {
        null
    }

    /**
     * Numbers are truncated and numeric strings parsed; anything else, including "4.2" or a
     * missing key, gives 0.
     */
    private fun jsonLong(m: Map<*, *>?, key: String): Long = when (val v = m?.get(key)) {
        is Number -> v.toLong()
        is String -> v.toLongOrNull() ?: 0L
        else -> 0L
    }

    /**
     * Only a non-blank string "error" is returned; a number or empty text counts as no error.
     */
    private fun jsonError(text: String): String? =
        (jsonObj(text)?.get("error") as? String)?.takeIf { it.isNotBlank() }

    // ===== عرض ومعاينة المخزون =====
    fun refreshOwnedStore(snap: DataSnapshot) {
        // Entries are read as category children holding item-id children whose value is an expiry
        // time; an expiry at or before now is skipped, as is a non-numeric value, which counts as
        // 0.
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
                // Items StoreRepository does not know still appear, with a generic emoji and the
                // id with underscores turned into spaces, e.g. "neon_ring" shows "neon ring".
                ownedItems.add(Triple(category, item, expiresAt))
            }
        }
        // The rows are rebuilt on every store update, also when nothing changed.
        buildStoreRows()
    }

    private fun remainingLabel(expiresAt: Long): String {
        // Whole days first, then whole hours, then under an hour. Example: 90,000,000 ms gives 1
        // day; 5,400,000 ms gives 0 days and 1 hour.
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

    /**
     * Shows the override ID when an active item provides one; a colour of 0 from specialIdColor
     * means none, and the default colour is used.
     */
    private fun renderProfileId() {
        val id = StoreRepository.displayIdOverride(pureDisplayId, lastActive)
        profileId.text = "ID: $id"
        val c = StoreRepository.specialIdColor(lastActive)
        profileId.setTextColor(if (c != 0) c else Color.parseColor("#B6C2D9"))
    }

/**
 * Removes every row and builds them again from ownedItems and activeIds, so it must run after
 * either changes.
 */
private fun buildStoreRows() {
        llStoreItems.removeAllViews()
        // ترتيب حسب ترتيب الفئات في المتجر
        val order = StoreRepository.categories.map { it.key }
        // Rows follow the store's category order; a category not in that list has index -1 and
        // sorts before all known ones.
        val sorted = ownedItems.sortedBy { order.indexOf(it.first) }
        // With no owned items a single grey hint line replaces the list.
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

            // The row shows "deactivate" when its "category:id" key is in activeIds and "activate"
            // otherwise.
            val isActive = activeIds.contains("$cat:${item.id}")
            val btn      = row.findViewById<TextView>(R.id.tvPSActivate)
            if (isActive) {
                btn.text        = L10n.t("⏹ إيقاف التفعيل")
                btn.setTextColor(Color.parseColor("#FF5252"))
                btn.isClickable = true
                btn.setOnClickListener {
                    val myUid = AppSession.uid() ?: return@setOnClickListener
                    // Deactivation deletes the entry under active/; the row is redrawn at once and
                    // the active listener later rebuilds activeIds from the server.
                    db.child("users").child(myUid).child("active").child(cat).child(item.id)
                        .removeValue()
                        .addOnSuccessListener {
                            activeIds.remove("$cat:${item.id}")
                            buildStoreRows()
                            if (cat == "badges")
                                Toast.makeText(requireContext(),
                                    L10n.t("${item.emoji} تم إيقاف الشارة"), Toast.LENGTH_SHORT).show()
                        }
                        .addOnSuccessListener(BuildStoreRowsDeactivated(cat, this, item))
                        .addOnFailureListener(BuildStoreRowsDeactivateFailed(this))
                }
            } else {
                btn.text        = L10n.t("فعّل")
                btn.setTextColor(Color.parseColor("#FF9800"))
                btn.isClickable = true
                btn.setOnClickListener {
                    val myUid = AppSession.uid() ?: return@setOnClickListener
                    // Activation is done by StoreRepository.activate on the user node;
                    // BuildStoreRowsActivated handles the result, and the active listener redraws
                    // the rows.
                    StoreRepository.activate(
                        db.child("users").child(myUid), item, BuildStoreRowsActivated(this, item)
                    )
                }
            }
            llStoreItems.addView(row)
        }
    }

    /**
     * Reads the user node fresh and chooses by type and eligibility: an eligible agent gets a
     * choice dialog, an agent opens AgencyActivity, an eligible non-agent opens
     * OpenAgencyActivity, and anyone else gets nothing.
     */
    private fun openAgencyManagement() {
        val myUid = AppSession.uid() ?: return
        db.child("users").child(myUid).get()
            .addOnSuccessListener { snap ->
                val type       = snap.child("userType").value?.toString() ?: "user"
                val wsEligible = RankEngine.canOpenAgencies(snap)
                when {
                    type == "agent" && wsEligible -> {
                        val agentId    = snap.child("agentId").value?.toString() ?: ""
                        val options    = arrayOf(L10n.t("🏢 إدارة وكالتي"), L10n.t("📝 فتح وكالة جديدة"))
                        AlertDialog.Builder(requireContext())
                            .setTitle(L10n.t("الوكالات"))
                            .setItems(options) { _, which ->
                                when (which) {
                                    0 -> {
                                        // "Manage" does nothing when agentId is empty.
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
                        // Falls back to the displayId as the agency id when agentId is missing.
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

    /**
     * Opens the form only when pendingWithdraw is not "true"; otherwise it looks up this user's
     * requests to explain the state. A failed flag read does nothing.
     */
    private fun showWithdrawDialog() {
        val myUid = AppSession.uid() ?: return

        // فحص طلب سحب معلق
        db.child("users").child(myUid).child("pendingWithdraw").get()
            .addOnSuccessListener { pendSnap ->
                val hasPending = pendSnap.value?.toString()?.toBoolean() == true
                // A pending flag stops the form; the message shown depends on the newest matching
                // request.
                if (hasPending) {
                    val msg = L10n.t("⏳ عندك طلب سحب قيد المعالجة — لن تستطيع إرسال آخر حتى يعالجه المالك (أو يُرسل لك المبلغ)")
                    // نحاول نجلب حالة الطلب لإعطاء معلومة أدق
                    db.child("withdrawRequests").get().addOnSuccessListener { snap ->
                        var shown = false
                        // The newest request for this user with a recognised status decides the
                        // message (push keys grow with time, so the children are read from the
                        // last). Other statuses, and approved requests with no payment method,
                        // are skipped. If nothing matches, WithdrawPendingCheckCallback looks again:
                        // with no pending request it clears the flag and opens the form. If the
                        // read fails, the generic pending message is shown.
                        for (child in snap.children.reversed()) {
                            // Children that cannot be mapped to WithdrawRequest are skipped.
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
                        // The callback is handed the whole request snapshot and the prepared
                        // message.
                        if (!shown) WithdrawPendingCheckCallback(this, msg, myUid)(snap)
                    }.addOnFailureListener(WithdrawErrorCallback(this, msg))
                    return@addOnSuccessListener
                }
                // لا يوجد طلب معلق → افتح نموذج السحب
                openWithdrawForm(myUid)
            }.addOnFailureListener(WithdrawIgnoreErrorCallback) // read failures are ignored
    }

    /** نموذج السحب — يُستدعى بعد التأكد من عدم وجود طلب معلق */
    fun openWithdrawForm(uid: String) {
        // Reads the user node again so the minimum and balance checks use current values, and
        // keeps type, balance and agency id in fields for submitWithdraw.
        db.child("users").child(uid).get().addOnSuccessListener { snap ->
            val userType   = snap.child("userType").value?.toString() ?: "user"
            val diamonds   = snap.child("diamonds").value?.toString()?.toLongOrNull() ?: 0L
            val agencyId   = snap.child("agentId").value?.toString() ?: ""

            myUserType = userType
            myDiamonds = diamonds
            myAgencyId = agencyId

            // الحد الأدنى: 250,000 ماسة = 5$
            val diamondMinimum = WithdrawEngine.MIN_WITHDRAW_DIAMONDS
            // The form never opens for a balance under WithdrawEngine.MIN_WITHDRAW_DIAMONDS.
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
            // Pre-filled with the minimum so the shortest path submits exactly one unit.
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
                    // A non-numeric entry becomes 0 and is refused here.
                    if (amount < diamondMinimum) {
                        Toast.makeText(requireContext(),
                            L10n.t("أدخل عدد ألماس صحيح (250,000 على الأقل)"),
                            Toast.LENGTH_SHORT).show(); return@setPositiveButton
                    }
                    // The amount is checked against the balance read when the form opened.
                    if (amount > diamonds) {
                        Toast.makeText(requireContext(),
                            "❌ رصيدك غير كافٍ (عندك $diamonds 💎)", Toast.LENGTH_SHORT).show(); return@setPositiveButton
                    }
                    // تقريب للأسفل لأقرب مضاعف لـ diamondMinimum
                    val units = amount / diamondMinimum
                    // Rounds down to whole multiples of the minimum; with a minimum of 250,000 as
                    // the dialog text says, 600,000 becomes 2 units and 500,000.
                    val roundedAmount = units * diamondMinimum

                    // Stored in a field because the amount is needed only when PayoutActivity
                    // returns, inside payoutLauncher's callback.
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

    /**
     * Stops the glow and clears its shader before the view is released, then removes each listener
     * from the node it was attached to, using listenerUid.
     */
    override fun onDestroyView() {
        nameGlowAnim?.cancel(); nameGlowAnim = null
        VipGlow.clearShader(profileName)
        super.onDestroyView()
        // Falls back to the current session uid, and removes nothing when neither is known.
        val curUid = listenerUid ?: AppSession.uid() ?: return
        val curRef = db.child("users").child(curUid)
        ownedListener?.let { curRef.child("store").removeEventListener(it) }
        activeListener?.let { curRef.child("active").removeEventListener(it) }
        inboxListener?.let { curRef.child("inbox").removeEventListener(it) }
        userListener?.let { curRef.removeEventListener(it) }
    }

    // ===== طلب سحب يدوي — بيكتب في withdrawRequests =====
    private fun submitWithdraw(uid: String, diamondAmount: Long) {
        // The dollar value, the commission and the host's net amount all come from WithdrawEngine
        // and are written into the request.
        val n = WithdrawEngine.dollarsForWithdraw(diamondAmount)
        val commissionCents = WithdrawEngine.commissionCents(n)
        val hostNetCents = WithdrawEngine.hostNetCents(n)
        // The payout data loaded for the uid is merged into the request fields; the write waits
        // until it arrives.
        PayoutHelper.load(uid) { payout ->
            val reqRef = db.child("withdrawRequests").push()
            // A new push key is made under withdrawRequests; status starts as "pending" and both
            // the entered amount and the balance seen at form time are stored.
            val data = mapOf(
                "uid" to uid,
                "displayId" to pureDisplayId,
                "name" to profileName.text.toString(),
                "userType" to myUserType,
                "agentId" to myAgencyId,
                "diamondAmount" to diamondAmount,
                "diamondBalanceAtSubmit" to myDiamonds,
                "dollarAmount" to n,
                "commissionCents" to commissionCents,
                "hostNetCents" to hostNetCents,
                "type" to "diamond",
                "status" to "pending",
                "timestamp" to System.currentTimeMillis()
            ) + payout.toRequestFields()
            reqRef.setValue(data)
                .addOnSuccessListener {
                    // Only after the request is written is the balance reduced, by an increment of
                    // the negative amount instead of a computed total.
                    db.child("users").child(uid).child("diamonds").setValue(ServerValue.increment(-diamondAmount))
                        .addOnSuccessListener {
                            // The dialog is skipped if the fragment is detached by the time the
                            // debit completes.
                            if (!isAdded) return@addOnSuccessListener
                            WithdrawSuccessDialog.showWithdraw(
                                requireContext(),
                                commissionCents = commissionCents,
                                hostNetCents = hostNetCents
                            )
                        }
                }
                .addOnSuccessListener(SubmitWithdrawSuccessCallback(this, uid, commissionCents, hostNetCents))
                .addOnFailureListener(SubmitWithdrawErrorCallback(this))
        }
    }

    // يفتح صندوق الهدايا اللي وصلتلك — كل هدية: اسم/إيموجي/أيام + مين بعتهالك،
    // مع زر "فعّل الآن" لكل واحدة.
    private fun showInboxDialog() {
        // Reads the inbox once per open, so the dialog does not change while it is showing; the
        // live count on the button comes from the inbox listener.
        val uid = AppSession.uid() ?: return
        db.child("users").child(uid).child("inbox").get().addOnSuccessListener { snap ->
            val layout = android.widget.LinearLayout(requireContext()).apply {
                orientation = android.widget.LinearLayout.VERTICAL
                setPadding(16, 8, 16, 8)
            }
            var hasAny = false
            // Children are ordered by InboxSortComparator before rows are built.
            snap.children.sortedWith(InboxSortComparator()).forEach { child ->
                val key = child.key ?: return@forEach
                // Gifts already activated are left out, matching the count on the inbox button.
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
                    // Each button captures its own key and gift fields, so a tap activates exactly
                    // that inbox entry.
                    setOnClickListener { activateInboxGift(key, gCategory, gItemId, gName, gDays) }
                }
                row.addView(info)
                row.addView(btn)
                layout.addView(row)
            }
            // An empty list or one with only activated gifts shows a hint instead.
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
        // Days are clamped to 1..600 before converting to milliseconds. Example: 0 days becomes
        // 86,400,000 ms; 1000 days becomes 600 days.
        val durationMs = days.coerceIn(1L, 600L) * 24L * 3600L * 1000L
        val userRef = db.child("users").child(uid)
        // Reads the current store entry for this item first; ActivateInboxGiftSnapshot receives it
        // with the duration, the paths and the inbox key.
        userRef.child("store").child(category).child(itemId).get()
            .addOnSuccessListener(ActivateInboxGiftSnapshot(durationMs, uid, category, itemId, this, userRef, giftKey, name))
    }

    private fun avatarFromCache(uid: String): Bitmap? = null

    /**
     * Holds the animated picture limits used by uploadGif and the English text for this screen's
     * messages.
     */
    companion object {

        // الحد الأقصى لحجم ملف الصورة المتحركة = 30MB
        private const val GIF_MAX_BYTES = 30L * 1024 * 1024

        // الحد الأقصى للمدة = 25 ثانية
        private const val GIF_MAX_MS = 25_000L

        // تدويل
        init {
            // Registers English text for the Arabic strings this fragment passes to L10n.t; it
            // runs when the companion is initialised, before the first use of those strings.
            L10n.register(mapOf(
                "🚹 شب" to "🚹 Boy", "🚺 بنت" to "🚺 Girl",
                "حدّد جنسك" to "Select your gender", "إلغاء" to "Cancel",
                "تم حفظ الجنس ✓" to "Gender saved ✓", "فشل الحفظ" to "Failed to save",
                "تم رفع الصورة للسيرفر ✓" to "Photo uploaded to server ✓",
                "💎 فكّ الألماس" to "💎 Uncash Diamonds",
                "حسناً" to "OK",
                "عدد الألماس (الحد الأدنى 50000)" to "Diamonds amount (minimum 50000)",
                "تحويل" to "Convert",
                "أدخل كمية صحيحة (50,000 على الأقل)" to "Enter a valid amount (at least 50,000)",
                "❌ رصيد الألماس غير كافٍ" to "❌ Not enough diamonds",
                "❌ أنت لست وكيل شحن" to "❌ You are not a shipping agent",
                "Display ID للمستخدم (A123456)" to "User Display ID (A123456)",
                "🛡️ إرسال كوينز (وكيل شحن)" to "🛡️ Send Coins (Shipping Agent)",
                "إرسال" to "Send", "أدخل الـID والمبلغ صحيحاً" to "Enter a valid ID and amount",
                "❌ المستخدم غير موجود" to "❌ User not found",
                "❌ محفظتك غير كافية" to "❌ Your wallet balance is insufficient",
                "ما عندك عناصر — اشتري من المتجر 🛍️" to "You have no items — buy from the store 🛍️",
                "✓ مفعّل" to "✓ Active", "فعّل" to "Activate", "⏹ إيقاف التفعيل" to "⏹ Deactivate",
                "تم إيقاف التفعيل ✓" to "Deactivated ✓", "فشل إيقاف التفعيل" to "Failed to deactivate",
                "فشل التفعيل أو انتهى العنصر" to "Activation failed or item expired",
                "🏢 إدارة وكالتي" to "🏢 Manage My Agency", "📝 فتح وكالة جديدة" to "📝 Open a New Agency",
                "الوكالات" to "Agencies",
                "⏳ عندك طلب سحب قيد المعالجة — لن تستطيع إرسال آخر حتى يعالجه المالك (أو يُرسل لك المبلغ)" to
                    "⏳ You have a withdrawal request being processed — you cannot send another until the owner handles it (or sends you the money)",
                "الحد الأدنى للسحب 250,000 ألماسة = 5$" to "Minimum withdrawal is 250,000 diamonds = 5$",
                "عدد الألماس (مثال: 250000)" to "Diamonds amount (e.g. 250000)",
                "💸 طلب سحب ألماس" to "💸 Diamond Withdrawal Request",
                "💎 إرسال الطلب" to "💎 Submit Request",
                "أدخل عدد ألماس صحيح (250,000 على الأقل)" to "Enter a valid diamond amount (at least 250,000)",
                "هدية" to "Gift", "المالك" to "Owner", "فعّل الآن ✓" to "Activate Now ✓",
                "ما عندك هدايا واصلة 🎁" to "You have no incoming gifts 🎁", "🎁 صندوق الهدايا" to "🎁 Gift Box",
                "فعّلها لتظهر في متجرك وبروفايلك — أو اتركها هنا على كيفك" to
                    "Activate them to appear in your store and profile — or leave them here as you prefer",
                "إغلاق" to "Close",
                "🚹 الجنس: شب — اضغط للتغيير" to "🚹 Gender: Boy — tap to change",
                "🚺 الجنس: بنت — اضغط للتغيير" to "🚺 Gender: Girl — tap to change",
                "🚻 حدّد الجنس (شب / بنت)" to "🚻 Select gender (Boy / Girl)",
                "السحب فقط بمضاعفات 250K = 5$ (الحد الأدنى 250K)" to "Withdrawal is only in multiples of 250K = 5$ (minimum 250K)",
                "📝 فتح / إدارة وكالتي" to "📝 Open / Manage My Agency",
                "تسلَّم عمولتك داخل إدارة الوكالة (يوم 1 أو 16)" to "Receive your commission in agency management (day 1 or 16)",
                "📝 فتح / إدارة وكالة" to "📝 Open / Manage Agency",
                "🛍️ المتجر: لا عناصر مفعّلة" to "🛍️ Store: no active items",
                "⏳ المتبقي: %1\$s يوم" to "⏳ Remaining: %1\$s day(s)",
                "⏳ المتبقي: %1\$s ساعة" to "⏳ Remaining: %1\$s hour(s)",
                "⏳ أقل من ساعة" to "⏳ Less than an hour", "منتهي" to "Expired",
                "❌ الصورة المتحركة (GIF) ميزة VIP (1–10) فقط" to "❌ Animated picture (GIF) is a VIP (1–10) feature only",
                "❌ تعذّر التحقق من اشتراك VIP" to "❌ Could not verify VIP subscription",
                "❌ تعذّرت قراءة الملف" to "❌ Could not read the file",
                "❌ حجم الصورة المتحركة يتجاوز 30MB" to "❌ Animated picture exceeds 30MB",
                "❌ المدة القصوى 25 ثانية" to "❌ Maximum duration is 25 seconds",
                "❌ فشل رفع الصورة المتحركة" to "❌ Failed to upload animated picture",
                "⏳ جارٍ رفع الصورة المتحركة..." to "⏳ Uploading animated picture...",
                "✅ تم رفع الصورة المتحركة ✓" to "✓ Animated picture uploaded"
            ))
        }
    }

}
