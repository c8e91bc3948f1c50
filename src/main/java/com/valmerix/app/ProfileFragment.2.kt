package com.valmerix.app

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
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
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.valmerix.rvauth.RvAuth
import com.valmerix.rvdb.DatabaseReference
import com.valmerix.rvdb.RvDatabase

class ProfileFragment : Fragment() {

    private val auth: RvAuth = RvAuth.getInstance()
    internal val db: DatabaseReference = RvDatabase.getInstance().reference

    /**
     * Until these are set, the bio dialog pre-fills with nothing and Copy ID passes empty values
     * to displayIdOverride.
     */
    private var bioText: String = ""
    private var pureDisplayId: String = ""
    private var lastActive: Map<String, String> = emptyMap()

    /**
     * Registered as a property initializer because the Activity Result API requires registration
     * before the fragment is started. A null uri means the picker was cancelled, and the current
     * image stays. The picked image is only displayed here and is not written anywhere.
     */
    private val imagePicker: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
            if (uri != null) profileImage.setImageURI(uri)
        }

    // عناصر الواجهة (تُهيّأ بِـ findViewById في onViewCreated)
    internal lateinit var profileName: TextView
    private lateinit var profileId: TextView
    internal lateinit var profileImage: ImageView
    private lateinit var imgProfileFrame: ImageView
    private lateinit var imgProfileVip: ImageView
    private lateinit var tvCoins: TextView
    private lateinit var tvDiamonds: TextView
    private lateinit var tvFollowers: TextView
    private lateinit var tvFollowing: TextView
    private lateinit var tvLevel: TextView
    private lateinit var tvBadge: TextView
    private lateinit var tvXP: TextView
    private lateinit var tvGiftsSent: TextView
    private lateinit var tvGiftsReceived: TextView
    private lateinit var tvShowcase: TextView
    private lateinit var llStoreItems: LinearLayout
    private lateinit var progressXP: android.widget.ProgressBar
    private lateinit var tvStatus: TextView
    private lateinit var prefs: android.content.SharedPreferences
    private lateinit var profileBio: TextView
    private lateinit var btnEditName: ImageButton
    private lateinit var btnChangePhoto: ImageButton
    private lateinit var btnCopyId: ImageButton
    private lateinit var btnEditBio: ImageButton
    private lateinit var btnSettings: Button
    private lateinit var btnWallet: Button
    private lateinit var btnLogout: Button
    private lateinit var btnGender: Button
    private lateinit var btnAgentSend: Button
    private lateinit var txtAgentWallet: TextView
    // زر فتح إدارة الوكالة + مربّع عرض معلومات الوكالة.
    private lateinit var btnManageAgency: Button
    private lateinit var txtAgencyInfo: TextView
    private lateinit var txtDollarCounter: TextView
    private lateinit var txtCommissionStatus: TextView
    private lateinit var btnWithdraw: Button
    private lateinit var btnGiftInbox: Button
    private lateinit var tvRankBadge: TextView
    private lateinit var imgRankBadge: ImageView
    private lateinit var btnRankPanel: Button
    private lateinit var llRankCard: View
    private lateinit var llAgencyCard: View

    /**
     * Every lateinit view field is assigned here, so reading one before this runs throws
     * UninitializedPropertyAccessException.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // MODE_PRIVATE keeps this "profile" prefs file readable only by this app.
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
        btnUncash.setOnClickListener { showUncashDialog() }

        // --- مكاتب التحويل: زر تحويل الألماس ✨ ---
        btnAgentSend = view.findViewById(R.id.btn_agent_send)
        btnAgentSend.setOnClickListener { showAgentSendDialog() }
        txtAgentWallet = view.findViewById(R.id.txt_agent_wallet)
        txtAgencyInfo = view.findViewById(R.id.txt_agency_info)
        btnManageAgency = view.findViewById(R.id.btn_manage_agency)
        btnManageAgency.setOnClickListener { openAgencyManagement() }
        // 💵 عدّاد الدولارات + حالة العمولة + سحب
        txtDollarCounter = view.findViewById(R.id.txt_dollar_counter)
        txtCommissionStatus = view.findViewById(R.id.txt_commission_status)
        btnWithdraw = view.findViewById(R.id.btn_withdraw)
        btnWithdraw.setOnClickListener { showWithdrawDialog() }
        // 📬 إشعارات الهدايا الواردة — زر فتح الصندوق
        btnGiftInbox = view.findViewById(R.id.btn_gift_inbox)
        btnGiftInbox.setOnClickListener { showInboxDialog() }
        // 🎁 زر الدعوة — يفتح InviteActivity
        view.findViewById<Button>(R.id.btn_profile_invite).setOnClickListener {
            startActivity(android.content.Intent(requireContext(), InviteActivity::class.java))
        }
        // زر الإعدادات: نفعّل شريط التنقل السفلي ليعرض شاشة الإعدادات
        btnSettings.setOnClickListener {
            // This goes through the activity's bottom navigation instead of starting an activity.
            // Selecting the item fires its listener as if the user had tapped the settings tab.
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
                startActivity(Intent(requireContext(), AdsMarketActivity::class.java))
            }
        }

        // عرض الصورة المحفوظة
        loadSavedPhoto()
        loadUser()

// تغيير الاسم — يكتب على rvdb
        btnEditName.setOnClickListener {
            // With no session uid the click does nothing and no dialog opens.
            val uid = AppSession.uid() ?: return@setOnClickListener
            val input = EditText(requireContext())
            AlertDialog.Builder(requireContext())
                .setTitle("Change Name")
                .setView(input)
                .setPositiveButton("Save") { _, _ ->
                    val newName = input.text.toString().trim()
                    // A name that is empty or only whitespace is never written, and the dialog
                    // simply closes.
                    if (newName.isNotEmpty()) {
                        // The label changes only in the success listener, so it never shows a name
                        // that failed to save. On failure the old name stays and a toast is shown.
                        db.child("users").child(uid).child("name").setValue(newName)
                            .addOnSuccessListener { profileName.text = newName }
                            .addOnFailureListener { ex ->
                                android.widget.Toast.makeText(
                                    requireContext(),
                                    L10n.t("❌ Couldn't save name"),
                                    android.widget.Toast.LENGTH_SHORT
                                ).show()
                            }
                    }
                }
                .setNegativeButton("Cancel", null)
                .show()
        }

        // 📝 النبذة القصيرة (شورت)
        btnEditBio.setOnClickListener {
            // With no session uid the click does nothing.
            val uid = AppSession.uid() ?: return@setOnClickListener
            val input = EditText(requireContext()).apply {
                // The dialog is pre-filled with the cached bio so the user edits rather than
                // retypes it.
                setText(bioText)
                hint = L10n.t("اكتب نبذة قصيرة عنك")
            }
            AlertDialog.Builder(requireContext())
                .setTitle(L10n.t("📝 النبذة القصيرة (شورت)"))
                .setView(input)
                .setPositiveButton(L10n.t("حفظ")) { _, _ ->
                    val newBio = input.text.toString().trim()
                    // Unlike the name, the bio is applied locally right away without waiting for
                    // the write result. An empty bio is stored as an empty string.
                    db.child("users").child(uid).child("bio").setValue(newBio)
                    // The cache is updated so the next edit starts from the new text.
                    bioText = newBio
                    profileBio.text = if (newBio.isEmpty()) "" else "📝 $newBio"
                    // An empty bio hides the row entirely instead of showing a bare "📝" prefix.
                    profileBio.visibility = if (newBio.isEmpty()) View.GONE else View.VISIBLE
                }
                .setNegativeButton(L10n.t("تراجع"), null)
                .show()
        }

        // تغيير الصورة
        btnChangePhoto.setOnClickListener {
            imagePicker.launch("image/*")
        }

        // نسخ المعرف العام
        btnCopyId.setOnClickListener {
            val clipboard = requireContext().getSystemService(ClipboardManager::class.java)
            // The copied text comes from displayIdOverride, so it can differ from the raw
            // pureDisplayId depending on lastActive.
            val textToCopy = StoreRepository.displayIdOverride(pureDisplayId, lastActive)
            clipboard.setText(textToCopy)
            Toast.makeText(requireContext(), "ID Copied!", Toast.LENGTH_SHORT).show()
        }

        btnLogout.setOnClickListener {
            // Only the auth session is ended here, and this listener does not change screens.
            auth.signOut()
            Toast.makeText(requireContext(), "Logged out", Toast.LENGTH_SHORT).show()
        }

        // --- الجنس ---
        btnGender.setOnClickListener { showGenderDialog() }
    }
}
