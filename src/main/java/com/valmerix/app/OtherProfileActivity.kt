/*
 * Shows another user's profile by reading their record once from the realtime database and filling
 * in name, ID, online status, level, badges, VIP effects, frame, bio and avatar. onCreate uses the
 * "otherUid" extra directly, or first resolves "otherDisplayId" to a uid, before loadProfile runs.
 * Meanwhile checkViewerRole looks up the viewer's role in the room passed in the intent. Both
 * paths end in updateAgencyVisibility, which reads the shared agency fields and viewerAdmin, so
 * whichever finishes last sets the final agency text. A FriendManager watcher stores the live
 * friendship status in the friend button's tag, the click handler reads it to pick an action, and
 * onDestroy stops the watcher and the animations.
 */
package com.valmerix.app

import android.animation.ValueAnimator
import android.app.AlertDialog
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.util.Base64
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.valmerix.app.rv.RvHttp
import com.valmerix.rvauth.RvAuth
import com.valmerix.rvdb.DataSnapshot
import com.valmerix.rvdb.DatabaseError
import com.valmerix.rvdb.DatabaseReference
import com.valmerix.rvdb.RvDatabase
import com.valmerix.rvdb.ValueEventListener

class OtherProfileActivity : AppCompatActivity() {

    /**
     * Registers Arabic-to-English pairs with L10n once, when the class is first loaded, so the
     * L10n.t calls below can find a translation; each key must match the literal passed to L10n.t
     * exactly, emoji and dashes included.
     */
    companion object {
        init {
            L10n.register(mapOf(
                "❌ المستخدم غير موجود" to "❌ User not found",
                "● متصل الآن" to "● Online now",
                "غير متصل" to "Offline",
                "🤝 إضافة كصديق" to "🤝 Add as friend",
                "⏳ بانتظار قبوله" to "⏳ Waiting for acceptance",
                "✅ قبول الطلب" to "✅ Accept request",
                "👫 صديق — اضغط للإلغاء" to "👫 Friend — tap to unfriend",
                "🤝 أُرسل طلب الصداقة — بستنى قبوله" to
                        "🤝 Friend request sent — waiting for acceptance",
                "أُلغيت دعوة الصداقة" to "Friend request cancelled",
                "🎉 صرتوا أصدقاء!" to "🎉 You are friends now!",
                "إلغاء الصداقة مع هذا المستخدم؟" to "Unfriend this user?",
                "إلغاء الصداقة" to "Unfriend",
                "تراجع" to "Cancel",
                "اتلغت الصداقة" to "Friendship removed"
            ))
        }
    }

    private val auth: RvAuth = RvAuth.getInstance()
    private val db: DatabaseReference = RvDatabase.getInstance().getReference()
    private lateinit var profileImage: ImageView
    private lateinit var btnMsg: Button
    private lateinit var btnFriend: Button
    /**
     * Kept so onDestroy can stop the status stream; it stays null when the friend button is hidden
     * for a signed-out viewer or one viewing their own profile.
     */
    private var friendWatcher: FriendManager.StatusWatcher? = null

    internal lateinit var imgFrame: ImageView
    internal lateinit var imgVip: ImageView
    internal lateinit var imgRank: ImageView

    internal lateinit var tvName: TextView
    internal lateinit var tvId: TextView
    internal lateinit var tvCoins: TextView
    internal lateinit var tvDiamonds: TextView
    private lateinit var tvAgency: TextView
    internal lateinit var tvLevel: TextView
    internal lateinit var tvBadge: TextView
    internal lateinit var tvStatus: TextView
    internal lateinit var tvSent: TextView
    internal lateinit var tvReceived: TextView
    internal lateinit var tvBio: TextView

    /**
     * Empty string means "not supplied"; loadProfile overwrites both identifiers with the resolved
     * values before any button reads them.
     */
    private var otherUid: String = ""
    private var otherDisplayId: String = ""
    private var viewerRoomId: String = ""
    /**
     * Starts false, so agency details stay reduced until checkViewerRole confirms an admin or
     * owner role in the viewer's room.
     */
    internal var viewerAdmin: Boolean = false
    /**
     * Agency fields are filled by loadProfile: userType falls back to "user", agentId to empty,
     * and each counter to 0 when missing or not a whole number.
     */
    internal var agencyUserType: String = ""
    internal var agencyId: String = ""
    internal var agencyMicHours: Long = 0L
    internal var agencyDAgency: Long = 0L
    internal var agencyDOutside: Long = 0L
    internal var agencyDPrivate: Long = 0L

    /**
     * 0 means no VIP; a level taken from the plain vip field is clamped to 1..10.
     */
    internal var otherVipLevel: Int = 0
    internal var nameGlowAnim: ValueAnimator? = null
    internal var otherGifUrl: String = ""
    internal var otherOriginalId: String = ""
    internal var lastActiveOther: Map<String, String> = emptyMap()
    /**
     * -1 cannot equal any level loadProfile computes (0 or above), so the first load always counts
     * as a level change for the glow.
     */
    internal var lastGlowLevel: Int = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_other_profile)

        profileImage = findViewById(R.id.otherProfileImage)
        imgFrame = findViewById(R.id.imgOtherFrame)
        imgVip = findViewById(R.id.imgOtherVip)
        imgRank = findViewById(R.id.imgOtherRank)

        tvName = findViewById(R.id.otherProfileName)
        tvId = findViewById(R.id.otherProfileId)
        tvCoins = findViewById(R.id.otherProfileCoins)
        tvDiamonds = findViewById(R.id.otherProfileDiamonds)
        // الكوينز والألماس خاصين بصاحب البروفايل فقط — لا يظهران لمن يزور
        // البروفايل (يُظهرهما loadProfile عند UID مطابق).
        tvCoins.visibility = View.GONE
        // Hidden before any data arrives, so another user's balances stay hidden unless
        // loadProfile finds the signed-in uid equal to the profile uid.
        tvDiamonds.visibility = View.GONE
        tvAgency = findViewById(R.id.otherProfileAgency)
        tvLevel = findViewById(R.id.otherProfileLevel)
        tvBadge = findViewById(R.id.otherProfileBadge)
        tvStatus = findViewById(R.id.otherProfileStatus)
        tvSent = findViewById(R.id.otherProfileSent)
        tvReceived = findViewById(R.id.otherProfileReceived)
        tvBio = findViewById(R.id.otherProfileBio)
        btnMsg = findViewById(R.id.btnOtherMsg)
        btnFriend = findViewById(R.id.btnOtherFriend)

        // At least one of these two extras must be present, or the screen closes below.
        otherUid = intent.getStringExtra("otherUid") ?: ""
        otherDisplayId = intent.getStringExtra("otherDisplayId") ?: ""
        // الغرفة اللي الزائر فيها — عشان نعرف فيها هو أدمن/مالك ولا لأ
        viewerRoomId = intent.getStringExtra("roomId") ?: ""

        // Copies the database displayId once loaded, else the intent's displayId, passed through
        // displayIdOverride with the latest active map so the clipboard matches tvId; tapped
        // before the profile loads, the map is still empty.
        findViewById<Button>(R.id.btnCopyOtherId).setOnClickListener {
            val o = otherOriginalId.ifBlank { otherDisplayId }
            val shown = com.valmerix.app.StoreRepository.displayIdOverride(o, lastActiveOther)
            val cm = getSystemService(android.content.ClipboardManager::class.java)
            cm.setPrimaryClip(android.content.ClipData.newPlainText("id", shown))
            Toast.makeText(this, "تم نسخ المعرف", Toast.LENGTH_SHORT).show()
        }

        // Placed before any database work: with neither identifier there is nothing to look up,
        // and finish plus return stop the remaining setup.
        if (otherUid.isEmpty() && otherDisplayId.isEmpty()) { finish(); return }

        StoreRepository.ensureFramesLoaded(db.child("frames"))
        // تحميل المعرفات الخاصة ثم إعادة رسم المعرف
        com.valmerix.app.StoreRepository.ensureSpecialIdsLoaded(db) { renderIdOverride() }
        // كشف دور الزائر (هل هو أدمن/مالك في غرفة عندنا) عشان الوكالة
        // تتعرض بتفاصيلها — وإلا تظهر بس "🏢 مضيف: رقم"
        checkViewerRole()

        // A supplied uid wins; only a bare displayId needs the resolve step first.
        if (otherUid.isNotEmpty()) {
            loadProfile(otherUid, otherDisplayId)
        } else {
            resolveUid(otherDisplayId)
        }
    }


    /**
     * Draws "المعرف: " plus the possibly overridden ID, and does nothing until loadProfile has set
     * otherOriginalId. Color.TRANSPARENT from specialIdColor is read as "no special colour", which
     * gives the grey default.
     */
    private fun renderIdOverride() {
        val o = otherOriginalId
        if (o.isBlank()) return
        val shown = StoreRepository.displayIdOverride(o, lastActiveOther)
        val c = StoreRepository.specialIdColor(lastActiveOther)
        tvId.text = "المعرف: " + shown
        // بدون لون خاص ⇒ رمادي
        tvId.setTextColor(if (c != android.graphics.Color.TRANSPARENT) c else android.graphics.Color.parseColor("#AAAAAA"))
    }


    /**
     * Makes two chained reads: the viewer's displayId, then their role under
     * rooms/<roomId>/members/<displayId>, so members are keyed by displayId, not uid. A missing
     * role counts as "user". A signed-out viewer or a failed read leaves viewerAdmin as it was.
     */
    private fun checkViewerRole() {
        val myUid = AppSession.uid() ?: return
        // بدون roomId ما نقدر نعرف دور الزائر ⇒ مو أدمن
        if (viewerRoomId.isEmpty()) { viewerAdmin = false; return }
        db.child("users").child(myUid).child("displayId").get().addOnSuccessListener { ds ->
            val mid = ds.value?.toString() ?: return@addOnSuccessListener
            // دور الزائر في الغرفة
            db.child("rooms").child(viewerRoomId).child("members").child(mid)
                .child("role").get().addOnSuccessListener { rs ->
                    val r = rs.value?.toString() ?: "user"
                    // أدمن أو مالك ⇒ يشوف تفاصيل الوكالة الكاملة
                    viewerAdmin = (r == "admin" || r == "owner")
                    updateAgencyVisibility()
                }
        }
    }

    /**
     * For example, userType "agent" with agentId "A12" gives "🏢 وكيل: A12" plus a stats line for
     * an admin viewer, and only the first line otherwise. Any userType other than host or agent
     * hides the view, including the empty value present before loadProfile runs.
     */
    private fun updateAgencyVisibility() {
        // مضيف أو وكيل ⇒ نعرض وكالة؛ وإلا نخفيها.
        val isAgent = agencyUserType == "host" || agencyUserType == "agent"
        if (!isAgent) { tvAgency.visibility = View.GONE; return }
        tvAgency.visibility = View.VISIBLE
        // الأدمن/المالك ⇒ يشوف كل التفاصيل؛ الباقي يشوفون النوع + الرقم بس.
        if (viewerAdmin) {
            // الديمونات/الهاور ⇒ للأدمن فقط (تحت الرقم)
            val kindAr = if (agencyUserType == "agent") "🏢 وكيل" else "🏢 مضيف"
            val stats = "💎 وكالة: $agencyDAgency | خارج: $agencyDOutside | خاص: $agencyDPrivate | ⏱ $agencyMicHours ساعة"
            tvAgency.text = "$kindAr: $agencyId\n$stats"
        } else {
            val kindAr = if (agencyUserType == "agent") "🏢 وكيل" else "🏢 مضيف"
            tvAgency.text = "$kindAr: $agencyId"
        }
    }

    /**
     * First asks UserResolver for a uid matching the displayId. If none matches, it tries the
     * displayId itself as a key under users and loads it as both uid and displayId. If that key is
     * absent it shows a toast and closes; a failed read closes silently.
     */
    private fun resolveUid(displayId: String) {
        UserResolver.findUidByDisplayId(db, displayId) { uid ->
            if (uid == null) {
                db.child("users").child(displayId).get().addOnSuccessListener { ds ->
                    if (ds.exists()) loadProfile(displayId, displayId)
                    else { Toast.makeText(this, L10n.t("❌ المستخدم غير موجود"), Toast.LENGTH_SHORT).show(); finish() }
                }.addOnFailureListener { finish() }
                return@findUidByDisplayId
            }
            loadProfile(uid, displayId)
        }
    }

    /**
     * Reads the user once with a single-value listener, so later changes to the record do not
     * appear while the screen is open. The message and friend buttons are wired immediately,
     * without waiting for the data, and use the identifiers stored here.
     */
    internal fun loadProfile(uid: String, displayId: String) {
        otherUid = uid
        otherDisplayId = displayId
        db.child("users").child(uid).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // Name falls back to the displayId, then the uid, so the title is not blank when
                // the name field is missing.
                val name = snapshot.child("name").getValue()?.toString() ?: displayId.ifEmpty { uid }
                val dbDisplayId = snapshot.child("displayId").getValue()?.toString() ?: displayId

                // الكوينز والألماس لا يُعرضان إلا لصاحب البروفايل نفسه — ما يشوفهم أحد ثاني
                val meUid = auth.getCurrentUser()?.uid ?: ""
                // Balances are shown only when the signed-in uid is the uid being viewed, and are
                // hidden explicitly otherwise.
                if (meUid == uid) {
                    tvCoins.text = "Coins: " + (snapshot.child("coins").getValue() ?: 0)
                    tvDiamonds.text = "Diamonds: " + (snapshot.child("diamonds").getValue() ?: 0)
                    tvCoins.visibility = View.VISIBLE
                    tvDiamonds.visibility = View.VISIBLE
                } else {
                    tvCoins.visibility = View.GONE
                    tvDiamonds.visibility = View.GONE
                }
                tvName.text = name
                otherOriginalId = dbDisplayId
                // This first draw uses the previous lastActiveOther (empty on first load); the
                // redraw after the active map is read applies any special ID.
                renderIdOverride()
                otherOriginalId = dbDisplayId
                val online = snapshot.child("online").getValue()?.toString()
                // Compared as text, so both a Boolean true and the string "true" count as online.
                tvStatus.text = L10n.t(if (online == "true") "● متصل الآن" else "غير متصل")

                // ── Agency / stats (للأدمن فقط) ──
                agencyUserType = snapshot.child("userType").getValue()?.toString() ?: "user"
                agencyId = snapshot.child("agentId").getValue()?.toString() ?: ""
                agencyMicHours = snapshot.child("micHoursOnMic").getValue()?.toString()?.toLongOrNull() ?: 0L
                agencyDAgency = snapshot.child("diamondsFromAgency").getValue()?.toString()?.toLongOrNull() ?: 0L
                agencyDOutside = snapshot.child("diamondsFromOutside").getValue()?.toString()?.toLongOrNull() ?: 0L
                agencyDPrivate = snapshot.child("diamondsFromPrivate").getValue()?.toString()?.toLongOrNull() ?: 0L
                updateAgencyVisibility()

                val sent = snapshot.child("giftsSent").getValue()?.toString()?.toLongOrNull() ?: 0L
                val received = snapshot.child("giftsReceived").getValue()?.toString()?.toLongOrNull() ?: 0L
                tvSent.text = "Sent: $sent"
                tvReceived.text = "Received: $received"

                val supSent = (snapshot.child("supportSent").getValue() as? Number)?.toLong()
                    ?: (snapshot.child("supportSent").getValue()?.toString()?.toDoubleOrNull()?.toLong() ?: 0L)
                val supRec = (snapshot.child("supportReceived").getValue() as? Number)?.toLong()
                    ?: (snapshot.child("supportReceived").getValue()?.toString()?.toDoubleOrNull()?.toLong() ?: 0L)
                // A missing createdAt uses the current time, so account age contributes as if the
                // account were brand new.
                val u = LevelEngine.calculate(
                    snapshot.child("createdAt").getValue()?.toString()?.toLongOrNull() ?: System.currentTimeMillis(),
                    supSent, supRec
                )
                // For example, stored level 5, computed level 3 and bonus 1 give max(5, 4) = 5;
                // with no stored level the result is 3 + 1 = 4.
                val rawLvl = (snapshot.child("level").getValue() as? Number)?.toInt()
                    ?: (snapshot.child("level").getValue()?.toString()?.toDoubleOrNull()?.toInt())
                // المستوى = الأعلى بين level المخزّن والمحسوب من الدعم/العمر + levelBonus
                val usedLevel = (snapshot.child("levelBonus").getValue()?.toString()?.toIntOrNull() ?: 0)
                val levelNum = if (rawLvl == null) (u.level + usedLevel) else maxOf(rawLvl, u.level + usedLevel)
                tvLevel.text = "Level $levelNum"
                tvBadge.text = u.title
                // The agent badge and the "|"-separated promos become chips with blanks dropped:
                // "a||b" yields a and b, joined by two spaces on a new line under the title.
                val otherAgBadge = snapshot.child("agentBadge").getValue()?.toString() ?: ""
                val promos = (snapshot.child("promos").getValue()?.toString() ?: "")
                    .split("|").filter { it.isNotBlank() }
                val chips = (listOf(otherAgBadge) + promos).filter { it.isNotBlank() }
                val chipText = chips.joinToString("  ")
                if (chipText.isNotBlank()) tvBadge.text = u.title + "\n" + chipText

                // الإطار + المعرف الخاص + VIP من الـ active map
                val active = com.valmerix.app.StoreRepository.readActive(snapshot.child("active"))
                lastActiveOther = active
                renderIdOverride()
                val vipNum = snapshot.child("vip").getValue()?.toString()?.toIntOrNull() ?: 0
                // مستوى الـ VIP من الـ active map، وإلا من حقل vip
                val storeVip = com.valmerix.app.StoreRepository.activeVipLevel(active)
                // A positive level from the active map wins. Otherwise the vip field is used: "15"
                // becomes 10, while "0", missing or non-numeric values give 0.
                otherVipLevel = if (storeVip != null && storeVip > 0) storeVip
                else if (vipNum > 0) vipNum.coerceIn(1, 10) else 0
                val currentGlow = nameGlowAnim
                // Restarts the pulse only when the level changed or no animator is running; the
                // old animator is cancelled first so two do not drive tvName at once.
                if (otherVipLevel != lastGlowLevel || currentGlow == null || !currentGlow.isRunning) {
                    lastGlowLevel = otherVipLevel
                    nameGlowAnim?.cancel()
                    nameGlowAnim = VipGlow.applyPulse(tvName, otherVipLevel, 8f)
                }
                // رابط الـ GIF (يظهر بدل الصورة لو الـ VIP فعّال)
                otherGifUrl = snapshot.child("gifAvatar").getValue()?.toString()?.trim() ?: ""
                // Golden wings are built for the current VIP level at size 132; without VIP the
                // view is hidden.
                if (otherVipLevel > 0) { imgVip.setImageDrawable(VipBadgeRenderer.goldenWings(imgVip.context, otherVipLevel, 132)); imgVip.visibility = View.VISIBLE } else imgVip.visibility = View.GONE
                val rankCode = snapshot.child("rank").getValue()?.toString() ?: ""
                // A rank is shown only when RankEngine has a non-empty label for the code; the
                // label is put above the title and chips already in tvBadge.
                if (rankCode.isNotEmpty() && com.valmerix.app.RankEngine.rankLabel(rankCode).isNotEmpty()) {
                    imgRank.setImageDrawable(com.valmerix.app.RankBadgeRenderer.drawable(rankCode, 132))
                    imgRank.visibility = View.VISIBLE
                    tvBadge.text = com.valmerix.app.RankEngine.rankLabel(rankCode) + "\n" + tvBadge.text
                } else imgRank.visibility = View.GONE
                // A blank "frames" entry becomes null. If no frame bitmap results, the frame
                // animation is stopped and the image cleared, so a frame left from an earlier
                // render does not linger.
                val ff = active["frames"] ?: ""
                val frameSrc = if (ff.isNotBlank()) ff else null
                val frameBmp = AvatarRenderer.frameBitmap(frameSrc)
                if (frameBmp != null) {
                    imgFrame.setImageBitmap(frameBmp)
                    AvatarRenderer.startFrameAnimation(imgFrame, frameSrc)
                } else { AvatarRenderer.stopFrameAnimation(imgFrame); imgFrame.setImageBitmap(null) }


                // Bio / رسالة القلب
                val bio = snapshot.child("bio").getValue()?.toString()?.trim()
                // Bio is trimmed first, so whitespace-only text hides the view.
                if (bio.isNullOrEmpty()) tvBio.visibility = View.GONE
                else { tvBio.visibility = View.VISIBLE; tvBio.text = "📬 $bio" }

                // Load photo (base64 or image/photo/photoUrl fields)
                loadPhoto(uid)
            }
            // A cancelled read shows the error message and closes the screen.
            override fun onCancelled(error: DatabaseError) {
                Toast.makeText(this@OtherProfileActivity, "❌ ${error.message}", Toast.LENGTH_SHORT).show()
                finish()
            }
        })
        // Message button: open private chat with this user
        btnMsg.setOnClickListener {
            // Reads otherUid and otherDisplayId at click time, so they reflect the values resolved
            // by loadProfile.
            val i = Intent(this@OtherProfileActivity, PrivateChatActivity::class.java).apply {
                putExtra("otherUid", otherUid)
                if (otherDisplayId.isNotEmpty()) putExtra("otherDisplayId", otherDisplayId)
            }
            startActivity(i)
        }

        // ── زر الصداقة: حالة حيّة + إرسال/قبول/إلغاء ──
        setupFriendButton()
    }

    /**
     * Hides the button for a signed-out viewer or one viewing their own profile. Watcher callbacks
     * are moved to the UI thread, and the status goes into the button tag for the click handler.
     */
    private fun setupFriendButton() {
        val my = AppSession.uid()
        if (my == null || my == otherUid) { btnFriend.visibility = View.GONE; return }
        friendWatcher = FriendManager.watchStatus(my, otherUid) { status ->
            runOnUiThread {
                renderFriendButton(status)
                btnFriend.tag = status
            }
        }
        friendWatcher?.start()
        btnFriend.setOnClickListener {
            // A tag that is still null before the first status arrives is treated as 0, no
            // relation.
            val st = (btnFriend.tag as? Int) ?: 0
            // 0 = لا شيء، 1 = طلب مُرسل، 2 = طلب مستلم، 3 = أصدقاء
            when (st) {
                0 -> {
                    // Reads the viewer's own name and displayId to attach to the request; missing
                    // fields are sent as empty strings.
                    db.child("users").child(my).get().addOnSuccessListener { snap ->
                        val myName = snap.child("name").getValue()?.toString() ?: ""
                        val myDid = snap.child("displayId").getValue()?.toString() ?: ""
                        FriendManager.sendFriendRequest(my, myDid, myName, otherUid) { res ->
                            runOnUiThread {
                                Toast.makeText(this, if (res == "ok") L10n.t("🤝 أُرسل طلب الصداقة — بستنى قبوله")
                                else "❌ $res", Toast.LENGTH_LONG).show()
                            }
                        }
                    }
                }
                1 -> {
                    // Cancellation takes no callback, so the toast appears right away without
                    // waiting for the outcome.
                    FriendManager.cancelFriendRequest(my, otherUid)
                    Toast.makeText(this, L10n.t("أُلغيت دعوة الصداقة"), Toast.LENGTH_SHORT).show()
                }
                2 -> {
                    // Result "ok" means success; any other string is shown after "❌".
                    FriendManager.acceptFriendRequest(my, otherUid) { res ->
                        runOnUiThread {
                            Toast.makeText(this, if (res == "ok") L10n.t("🎉 صرتوا أصدقاء!")
                            else "❌ $res", Toast.LENGTH_LONG).show()
                        }
                    }
                }
                3 -> {
                    // Removal asks for confirmation first; the negative button only dismisses the
                    // dialog.
                    AlertDialog.Builder(this)
                        .setMessage(L10n.t("إلغاء الصداقة مع هذا المستخدم؟"))
                        .setPositiveButton(L10n.t("إلغاء الصداقة")) { _, _ ->
                            FriendManager.removeFriend(my, otherUid) { res ->
                                runOnUiThread {
                                    Toast.makeText(this, if (res == "ok") L10n.t("اتلغت الصداقة")
                                    else "❌ $res", Toast.LENGTH_LONG).show()
                                }
                            }
                        }
                        .setNegativeButton(L10n.t("تراجع"), null)
                        .show()
                }
            }
        }
    }

    /**
     * Re-enables the button on each status; any code other than 1, 2 or 3 shows the "add friend"
     * label.
     */
    private fun renderFriendButton(status: Int) {
        btnFriend.isEnabled = true
        btnFriend.text = when (status) {
            3 -> L10n.t("👫 صديق — اضغط للإلغاء")
            1 -> L10n.t("⏳ بانتظار قبوله")
            2 -> L10n.t("✅ قبول الطلب")
            else -> L10n.t("🤝 إضافة كصديق")
        }
    }

    /**
     * The GIF path depends on otherGifUrl and otherVipLevel, so this must run after loadProfile
     * has set them. Otherwise it reads image, then photo, then photoUrl in turn, and the first
     * non-empty value is shown. If all three are empty, the current image stays as it is.
     */
    internal fun loadPhoto(uid: String) {
        // لو عنده GIF و VIP فعّال — يظهر هو بدل الصورة
        if (otherGifUrl.isNotBlank() && VipGlow.isActive(otherVipLevel)) {
            VipGlow.clipCircle(profileImage, true)
            Glide.with(this).load(otherGifUrl).centerCrop().into(profileImage)
            return
        }
        // Circular clipping is turned off on this path because AvatarRenderer.circle crops the
        // bitmap itself.
        VipGlow.clipCircle(profileImage, false)
        // Passed to showPhotoValue and run only when a base64 value fails to decode; exceptions
        // inside it are ignored.
        val tryFallback = {
            // fallback cache
            try {
                val bmp = avatarFromCache(uid)
                if (bmp != null) profileImage.setImageBitmap(AvatarRenderer.circle(bmp))
            } catch (e: Exception) { }
        }
        db.child("users").child(uid).child("image").get().addOnSuccessListener { ds ->
            val v = ds.value?.toString()
            if (v.isNullOrEmpty()) {
                db.child("users").child(uid).child("photo").get().addOnSuccessListener { ds2 ->
                    val v2 = ds2.value?.toString()
                    if (v2.isNullOrEmpty()) {
                        db.child("users").child(uid).child("photoUrl").get().addOnSuccessListener { ds3 ->
                            val v3 = ds3.value?.toString()
                            if (!v3.isNullOrEmpty()) showPhotoValue(v3, tryFallback)
                        }
                    } else showPhotoValue(v2, tryFallback)
                }
            } else showPhotoValue(v, tryFallback)
        }
    }

    /**
     * For example, "/x.png" has the base URL's trailing slashes trimmed before joining, so exactly
     * one slash separates them; http and https values are used unchanged.
     */
    private fun showPhotoValue(value: String, onFail: () -> Unit) {
        val v = value.trim()
        // Values starting with http(s) are loaded as-is. A leading "/" is a server-relative path
        // and gets the server's base URL prepended. Anything else is treated as base64.
        if (v.startsWith("http://") || v.startsWith("https://") || v.startsWith("/")) {
            // رابط كامل أو مسار نسبي على السيرفر
            val url = if (v.startsWith("/")) RvHttp.baseUrl.trimEnd('/') + v else v
            // A custom target circle-crops the loaded bitmap; if cropping throws, the raw bitmap
            // is shown instead, and a null resource leaves the view unchanged.
            Glide.with(this).asBitmap().load(url).into(object : com.bumptech.glide.request.target.BitmapImageViewTarget(profileImage) {
                override fun setResource(resource: android.graphics.Bitmap?) {
                    if (resource != null) {
                        try { profileImage.setImageBitmap(AvatarRenderer.circle(resource)) }
                        catch (e: Exception) { profileImage.setImageBitmap(resource) }
                    }
                }
            })
        } else {
            try {
                // A data-URI style prefix is removed by keeping only the text after the first
                // comma.
                val b64 = if (v.contains(",")) v.substringAfter(",") else v
                val bytes = Base64.decode(b64, Base64.DEFAULT)
                val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                profileImage.setImageBitmap(AvatarRenderer.circle(bmp))
            } catch (e: Exception) { onFail() }
        }
    }

    /**
     * Cancels the glow and clears its shader, and stops the friend watcher so no status callbacks
     * arrive after destruction. Errors from stopping the frame animation are ignored so
     * super.onDestroy still runs.
     */
    override fun onDestroy() {
        nameGlowAnim?.cancel(); nameGlowAnim = null; com.valmerix.app.VipGlow.clearShader(tvName)
        friendWatcher?.stop()
        try { AvatarRenderer.stopFrameAnimation(imgFrame) } catch (e: Exception) {}
        super.onDestroy()
    }

    private fun avatarFromCache(uid: String): android.graphics.Bitmap? {
        return null
    }
}
