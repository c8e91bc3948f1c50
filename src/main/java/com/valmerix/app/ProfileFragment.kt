package com.valmerix.app

import android.animation.ValueAnimator
import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import com.valmerix.rvauth.RvAuth
import com.valmerix.rvdb.DatabaseReference
import com.valmerix.rvdb.RvDatabase
import com.valmerix.rvdb.ValueEventListener
import java.util.ArrayList
import java.util.HashSet

class ProfileFragment : Fragment(R.layout.fragment_profile) {

    private val auth: RvAuth = RvAuth.getInstance()
    val db: DatabaseReference = RvDatabase.getInstance().reference

    /**
     * prefs is lateinit, so any read before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var prefs: SharedPreferences

    // UI
    var profileImage: ImageView? = null
    var profileName: TextView? = null
    private var profileBio: TextView? = null
    private var profileId: TextView? = null
    private var tvCoins: TextView? = null
    private var tvDiamonds: TextView? = null
    private var tvLevel: TextView? = null
    private var tvStatus: TextView? = null
    private var progressXP: ProgressBar? = null
    private var tvXP: TextView? = null
    private var tvFollowers: TextView? = null
    private var tvFollowing: TextView? = null
    private var tvGiftsSent: TextView? = null
    private var tvGiftsReceived: TextView? = null
    private var tvShowcase: TextView? = null
    private var txtAgentWallet: TextView? = null

    private var btnChangePhoto: ImageButton? = null
    private var btnCopyId: ImageButton? = null
    private var btnEditName: ImageButton? = null
    private var btnEditBio: ImageButton? = null
    private var btnGender: Button? = null

    private var btnSettings: Button? = null
    private var btnRankPanel: Button? = null
    private var btnAgentSend: Button? = null
    private var btnLogout: Button? = null
    private var btnWallet: Button? = null
    private var btnGiftInbox: Button? = null
    private var btnManageAgency: Button? = null

    // ── حالة المستخدم الحالي ──
    private var userListener: ValueEventListener? = null
    private var inboxListener: ValueEventListener? = null
    private var ownedListener: ValueEventListener? = null

    private var bioText: String = ""
    private var currentGender: String = "none"
    private var pureDisplayId: String = ""

    // ── المتجر والعناصر المفعلة ──
    private lateinit var llStoreItems: LinearLayout
    /**
     * tvBadge, imgRankBadge, imgProfileFrame and imgProfileVip are lateinit, like llStoreItems and
     * btnWithdraw, unlike the nullable views. Touching them before they are assigned throws
     * instead of being skipped with a safe call.
     */
    private lateinit var tvBadge: TextView
    private var llRankCard: View? = null
    private var txtDollarCounter: TextView? = null
    private lateinit var imgRankBadge: ImageView
    private var tvRankBadge: TextView? = null
    private lateinit var imgProfileFrame: ImageView
    private lateinit var imgProfileVip: ImageView
    /**
     * Each entry pairs a String and a StoreItem with a Long. The list is mutable and lives as long
     * as the fragment instance.
     */
    private val ownedItems = ArrayList<Triple<String, StoreItem, Long>>()

    // ── الإطار المفعّل حالياً ──
    private var currentFrameId: String = ""

    // ── VIP + توهج الاسم ──
    private var currentVipLevel = 0
    private var rawVipLevel = 0
    private var currentDiamonds = 0L
    private var nameGlowAnim: android.animation.ValueAnimator? = null
    private var lastGlowLevel = -1

    private var lastRank = ""

    /**
     * A HashSet, so an id added twice is held only once.
     */
    private val activeIds = HashSet<String>()

    // صورة متحركة (GIF)
    var gifAvatarUrl: String = ""
    var showingGif = false
    var shownGifUrl = ""

    private var lastActive: Map<String, String> = emptyMap()

    private var myDiamondsWsToolbar = 0L
    private var activeListener: ValueEventListener? = null

    // ── 🏢 وكالتي ──
    var myAgencyIdWsToolbar = ""
    var myUserTypeWsToolbar = "user"
    private var txtAgencyInfo: TextView? = null
    private var llAgencyCard: View? = null

    private var txtCommissionStatus: TextView? = null
    private lateinit var btnWithdraw: Button

    // كمية الألماس المنتظرة لطلب السحب بعد عودة شاشة الدفع
    private var pendingWithdrawAmount = 0L

    /**
     * Both launchers are registered as property initializers, so registration happens while the
     * fragment is being constructed; registerForActivityResult must be called before the fragment
     * reaches STARTED. A null uri means the picker closed without a choice, and nothing is
     * handled.
     */
    private val imagePicker: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
            if (uri != null) handlePhotoPicked(uri)
        }

    /**
     * A withdrawal is submitted only when the payout screen returns RESULT_OK and
     * pendingWithdrawAmount is above zero. A cancelled screen or a zero amount sends nothing.
     */
    private val payoutLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK && pendingWithdrawAmount > 0L) {
                // With no session uid, no withdrawal is submitted and this callback shows no
                // message.
                val uid = AppSession.uid()
                if (uid != null) submitWithdraw(uid, pendingWithdrawAmount)
            }
        }


    /**
     * GIF_MAX_BYTES works out to 30 × 1024 × 1024 = 31,457,280 bytes, and GIF_MAX_MS is 25,000 ms,
     * which is 25 seconds.
     */
    companion object {

        // الحد الأقصى لحجم ملف الصورة المتحركة = 30MB
        private const val GIF_MAX_BYTES = 30L * 1024 * 1024

        // الحد الأقصى للمدة = 25 ثانية
        private const val GIF_MAX_MS = 25_000L

        // تدويل
        init {
            // The companion init runs once, when ProfileFragment is first loaded and before any
            // instance is constructed, so these translations are registered before a fragment
            // builds its UI. Keys are the Arabic texts and values their English forms. The %1\$s
            // placeholders appear in both forms, so the same format argument fits either language.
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
