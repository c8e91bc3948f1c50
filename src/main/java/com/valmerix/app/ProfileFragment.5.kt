package com.valmerix.app

import android.graphics.Color
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.valmerix.rvdb.DataSnapshot
import com.valmerix.rvdb.DatabaseError
import com.valmerix.rvdb.DatabaseReference
import com.valmerix.rvdb.RvDatabase
import com.valmerix.rvdb.ValueEventListener

class ProfileFragment : Fragment() {

    private val db: DatabaseReference = RvDatabase.getInstance().reference

    private lateinit var profileName: TextView
    private lateinit var profileBio: TextView
    private lateinit var tvCoins: TextView
    private lateinit var tvDiamonds: TextView

    private lateinit var tvFollowers: TextView
    private lateinit var tvFollowing: TextView
    private lateinit var tvLevel: TextView
    private lateinit var tvXP: TextView
    private lateinit var tvBadge: TextView
    private lateinit var tvRankBadge: TextView
    private lateinit var imgRankBadge: ImageView
    private lateinit var imgProfileVip: ImageView
    private lateinit var llRankCard: View
    private lateinit var imgProfileFrame: ImageView
    private var lastRank = ""
    private val activeIds = HashSet<String>()

    private lateinit var progressXP: ProgressBar
    private lateinit var tvGiftsSent: TextView
    private lateinit var tvGiftsReceived: TextView
    private lateinit var tvStatus: TextView
    private lateinit var tvShowcase: TextView

    private lateinit var btnGender: Button
    private var currentGender: String = "none"

    private lateinit var btnAgentSend: android.widget.Button
    private lateinit var btnRankPanel: Button
    private lateinit var btnGiftInbox: Button
    private var rawVipLevel = 0   // مستوى VIP المخزَّن (يُعرض بالأجنحة)
    private lateinit var btnManageAgency: Button
    private lateinit var llAgencyCard: View
    private lateinit var txtAgencyInfo: TextView
    private lateinit var txtAgentWallet: TextView
    private lateinit var btnWithdraw: Button
    private lateinit var txtDollarCounter: TextView
    private lateinit var txtCommissionStatus: TextView
    private var currentDiamonds: Long = 0

    private lateinit var inboxListener: ValueEventListener
    private lateinit var ownedListener: ValueEventListener
    private lateinit var activeListener: ValueEventListener
    private var pureDisplayId: String = ""
    private var currentFrameId: String = ""

    private var lastActive: Map<String, String> = emptyMap()

    private var bioText: String = ""
    private var gifAvatarUrl = ""
    private lateinit var userListener: ValueEventListener
    private fun loadUser() {
        val uid = AppSession.uid() ?: return

        StoreRepository.ensureFramesLoaded(db.child("frames"))
        StoreRepository.ensureAdsLoaded(db.child("ads")) {
            db.child("users").child(uid).child("store").get()
                .addOnSuccessListener { refreshOwnedStore(it) }
        }
        StoreRepository.ensureExtraItemsLoaded(db)

        // يحمّل الأرقام المميّزة ثم يرسم رقم الـ ID
        StoreRepository.ensureSpecialIdsLoaded(db) { renderProfileId() }

        // صندوق الهدايا: عدد الهدايا غير المفعَّلة
        inboxListener = db.child("users").child(uid).child("inbox")
            .addValueEventListener(object : ValueEventListener {
                override fun onDataChange(snap: DataSnapshot) {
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
                override fun onDataChange(snap: DataSnapshot) { refreshOwnedStore(snap) }
                override fun onCancelled(error: DatabaseError) {}
            })

        // عناصر المتجر المُفعَّلة (active/) — الإطار والوسام
        activeListener = db.child("users").child(uid).child("active")
            .addValueEventListener(object : ValueEventListener {
                override fun onDataChange(snap: DataSnapshot) {
                    val active = StoreRepository.readActive(snap)
                    lastActive = active
                    currentFrameId = active["frames"] ?: ""
                    // 👑 مستوى VIP
                    refreshVipLevel()

                    // 👑 أجنحة VIP حسب المستوى المفعَّل
                    val vipLvl = StoreRepository.activeVipLevel(active)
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

                    val activeAll = StoreRepository.readActiveAll(snap)
                    val showcase = StoreRepository.profileShowcase(active, activeAll)
                    tvShowcase.text = if (showcase.isEmpty())
                        L10n.t("🛍️ المتجر: لا عناصر مفعّلة") else "🛍️ $showcase"

                    // العناصر التي لم تنتهِ مدتها: [نوع:مُعرَّف]
                    activeIds.clear()
                    val exNow = System.currentTimeMillis()
                    for (cat in snap.children) {
                        val k = cat.key ?: continue
                        for (it in cat.children) {
                            val id = it.key ?: continue
                            val until = (it.value as? Number)?.toLong() ?: 0L
                            if (until > exNow) activeIds.add("$k:$id")
                        }
                    }

                    buildStoreRows()          // يُعيد رسم الإطارات بـ [مُفعَّل]
                    renderProfileId()         // يعيد رسم رقم ID بالإطار الجديد فوقه
                    loadSavedPhoto()          // يعيد رسم صورة البروفايل داخل الإطار الجديد
                }
                override fun onCancelled(error: DatabaseError) {}
            })

        userListener = db.child("users").child(uid).addValueEventListener(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                profileName.text = snapshot.child("name").value?.toString() ?: "User"
                // 👑 VIP المخزَّن
                rawVipLevel = snapshot.child("vip").value?.toString()?.toIntOrNull() ?: 0
                refreshVipLevel()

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
                        val rab = (130 * resources.displayMetrics.density).toInt()
                        imgRankBadge.setImageDrawable(
                            RankBadgeRenderer.drawable(rank, rab))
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

                pureDisplayId = snapshot.child("displayId").value?.toString() ?: "N/A"
                renderProfileId()

                currentGender = snapshot.child("gender").value?.toString() ?: "none"
                btnGender.text = when (currentGender) {
                    "male" -> L10n.t("🚹 الجنس: شب — اضغط للتغيير")
                    "female" -> L10n.t("🚺 الجنس: بنت — اضغط للتغيير")
                    else -> L10n.t("🚻 حدّد الجنس (شب / بنت)")
                }

                tvCoins.text = (snapshot.child("coins").value ?: 0).toString()
                tvDiamonds.text = (snapshot.child("diamonds").value ?: 0).toString()

                // === لوحة وكيل الجملة (تظهر فقط للوكلاء المعتمدين isAgent:true) ===
                currentDiamonds = snapshot.child("diamonds").value?.toString()?.toLongOrNull() ?: 0L
                val isAgent: Boolean = snapshot.child("isAgent").value?.toString()?.toBoolean() ?: false
                btnAgentSend.visibility = if (isAgent) View.VISIBLE else View.GONE
                if (isAgent) {
                    val wallet : Long = snapshot.child("agentWallet").value?.toString()?.toLongOrNull() ?: 0L
                    txtAgentWallet.visibility = View.VISIBLE
                    txtAgentWallet.text = "🅿️ محفظتي: $wallet 🪙"
                } else {
                    txtAgentWallet.visibility = View.GONE
                }

                // ── بطاقة الوكالة (مضيف / وكيل / لوحة تحكم) ──
                val userType = snapshot.child("userType").value?.toString() ?: "user"
                val agencyOpen = RankEngine.canOpenAgencies(snapshot)
                val agencyAgentId = snapshot.child("agentId").value?.toString() ?: ""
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
                    llAgencyCard.visibility = View.VISIBLE
                    btnManageAgency.visibility = View.VISIBLE
                    txtAgencyInfo.visibility = View.VISIBLE
                    txtDollarCounter.visibility = View.GONE
                    txtCommissionStatus.visibility = View.GONE
                    btnManageAgency.text = L10n.t(if (agencyOpen) "📝 فتح / إدارة وكالتي" else "🏢 إدارة وكالتي")
                    txtAgencyInfo.text = "🏢 وكيل — الوكالة: $agencyAgentId"
                    val agentOwnRaw = snapshot.child("diamonds").value?.toString()?.toLongOrNull() ?: 0L
                    txtDollarCounter.visibility = View.VISIBLE
                    txtDollarCounter.text = "💵 رصيدك: $agentOwnRaw 💎 = ${WithdrawEngine.dollarsFromDiamonds(agentOwnRaw)} $"
                    txtCommissionStatus.visibility = View.VISIBLE
                    txtCommissionStatus.text = L10n.t("تسل\u064e\u0651م عمولتك داخل إدارة الوكالة (يوم 1 أو 16)")
                    btnWithdraw.visibility = View.VISIBLE
                } else if (agencyOpen) {
                    // مؤهَّل لفتح وكالة وليس مضيفاً ولا وكيلاً
                    llAgencyCard.visibility = View.VISIBLE
                    btnManageAgency.visibility = View.VISIBLE
                    btnManageAgency.text = L10n.t("📝 فتح / إدارة وكالة")
                    txtAgencyInfo.visibility = View.GONE
                } else {
                    // ليس مضيفاً ولا وكيلاً ولا مؤهَّلاً → إخفاء البطاقة كليةً
                    llAgencyCard.visibility = View.GONE
                    btnManageAgency.visibility = View.GONE
                    txtAgencyInfo.visibility = View.GONE
                }

                tvFollowers.text = "Followers: ${snapshot.child("followers").value ?: 0}"
                tvFollowing.text = "Following: ${snapshot.child("following").value ?: 0}"

                val createdAt = snapshot.child("createdAt").value?.toString()?.toLongOrNull()
                val giftsSent = snapshot.child("giftsSent").value?.toString()?.toLongOrNull() ?: 0L
                val giftsReceived = snapshot.child("giftsReceived").value?.toString()?.toLongOrNull() ?: 0L
                val supportSent = (snapshot.child("supportSent").value as? Number)?.toLong()
                    ?: snapshot.child("supportSent").value?.toString()?.toDoubleOrNull()?.toLong() ?: 0L
                val supportReceived = (snapshot.child("supportReceived").value as? Number)?.toLong()
                    ?: snapshot.child("supportReceived").value?.toString()?.toDoubleOrNull()?.toLong() ?: 0L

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

                val levelInfo = LevelEngine.calculate(
                    createdAt ?: System.currentTimeMillis(), supportSent, supportReceived
                )

                // ترقية الليڤل في الداتابيس
                // + المستوى الإضافي (levelBonus)
                val levelBonus = snapshot.child("levelBonus").value?.toString()?.toIntOrNull() ?: 0
                val totalLevel = levelInfo.level + levelBonus
                val currentLevel = (snapshot.child("level").value as? Number)?.toInt()
                    ?: snapshot.child("level").value?.toString()?.toDoubleOrNull()?.toInt()
                // المستوى الجديد: الأعلى بين (المعلن + البونص) والمحفوظ أصلاً (حماية من إنقاصه)
                val newStored = if (currentLevel == null) totalLevel else maxOf(currentLevel, totalLevel)
                if (currentLevel == null || totalLevel > currentLevel) {
                    db.child("users").child(uid).child("level").setValue(newStored.toInt())
                }
                tvLevel.text = "Level $newStored"
                tvBadge.text = levelInfo.title

                val agentBadge = snapshot.child("agentBadge").value?.toString().orEmpty()
                val promosStr = snapshot.child("promos").value?.toString().orEmpty()
                val activePromos = promosStr.split("|").filter { it.isNotBlank() }
                val gold = (listOf(agentBadge) + activePromos).filter { it.isNotBlank() }.joinToString("  ")
                if (gold.isNotBlank()) {
                    tvBadge.text = "${levelInfo.title}\n$gold"
                }

                val progress = (levelInfo.level * 7) % 100
                val needA4 = 200000L - (supportSent % 200000L)
                val needA5 = 200000L - (supportReceived % 200000L)
                tvXP.text = "Age: ${levelInfo.ageLevel} | Supporter: ${levelInfo.supporterLevel} (💰$needA4 حتى 200k) | Supported: ${levelInfo.supportedLevel} (💎$needA5 حتى 200k)"
                progressXP.progress = progress

                tvGiftsSent.text = "Sent: $giftsSent"
                tvGiftsReceived.text = "Received: $giftsReceived"

                val online = snapshot.child("online").value?.toString()
                tvStatus.text = if (online == "true") "Online" else "Offline"

                loadSavedPhoto()
            }
            override fun onCancelled(error: DatabaseError) {}
        })
    }
}
