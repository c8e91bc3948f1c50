/*
 * Runs the in-app store screen: category tabs over a two-column grid of items, with buying,
 * gifting, activating and room special-ID handling. onCreateView builds the views and adapter,
 * then registers live database listeners on the signed-in user's coins, store, active items,
 * profile and roomId. Each listener rebuilds its own id set, and pushAdapterState merges the user
 * and room sets into the adapter. When the profile's roomId changes, attachRoomListeners moves two
 * more listeners to that room's nodes. Purchases go through chargeAndGrant, which runs a coin
 * transaction before the grant step writes an expiry; onDestroyView removes every listener
 * registered here.
 */
package com.valmerix.app

import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.valmerix.rvdb.DataSnapshot
import com.valmerix.rvdb.DatabaseError
import com.valmerix.rvdb.RvDatabase
import com.valmerix.rvdb.ValueEventListener
import kotlin.jvm.internal.Ref

/**
 * Store — تبويبات الفئات + الشراء والإهداء والتفعيل (للمستخدم ولغرفته).
 */
class StoreFragment : Fragment() {

    companion object {
        init {
            // Runs once, when the class is first loaded. Each key must match, character for
            // character, the Arabic string later passed to L10n.t; otherwise that lookup gets no
            // English entry from this map.
            L10n.register(mapOf(
                "شراء:" to "Buy:",
                "إلغاء" to "Cancel",
                "اشتري" to "Buy",
                "تعذر فتح نافذة الشراء" to "Couldn't open the purchase window",
                "أنت مالكها بالفعل" to "You already own it",
                "ايدي الصديق (مثال: A123456)" to "Friend's ID (example: A123456)",
                "إهداء:" to "Gift:",
                "إرسال" to "Send",
                "اكتب ايدي الصديق" to "Type your friend's ID",
                "ما لقينا ها الإيدي 🙁" to "We couldn't find this ID 🙁",
                "تعذر فتح نافذة الإهداء" to "Couldn't open the gift window",
                "تم التفعيل:" to "Activated:",
                "فشل التفعيل أو انتهى العنصر" to "Activation failed or the item expired",
                "ما يكفيك كوينز 🪙" to "Not enough coins 🪙",
                "❌ عملية فشلت — حاول مرة ثانية" to "❌ The operation failed — try again",
                "❌ تعذّر الخصم — حاول مرة ثانية" to "❌ Couldn't charge — try again",
                "وصلت الهدية لصديقك ✔" to "The gift reached your friend ✔",
                "تم الشراء:" to "Purchased:",
                "يُرسل طلب لصديقك — يخصم ثمنه (80,000 🪙) منك فوراً، وإذا رفض يرجعلك كامل المبلغ 🙏" to
                    "A request is sent to your friend — 80,000 🪙 is deducted from you immediately; if they refuse, the full amount is refunded 🙏",
                "💕 أرسلت طلب سي بي — خُصمت 80,000 🪙 منك، ترجعلك إذا رفض" to
                    "💕 CP request sent — 80,000 🪙 deducted; refunded if refused",
                "🤝 أرسلت طلب سي بي — خُصمت 80,000 🪙 منك، ترجعلك إذا رفض" to
                    "🤝 CP request sent — 80,000 🪙 deducted; refunded if refused",
                "ما عندك غرفة — افتح غرفة أولاً عشان تشتري إيدي مميز لها" to
                    "You have no room — open a room first to buy a special ID for it",
                "ايدي الغرفة (مثال: ROYAL9)" to "Room's ID (example: ROYAL9)",
                "اكتب ايدي الغرفة" to "Type the room's ID",
                "ما لقينا ها الغرفة 🙁" to "We couldn't find this room 🙁",
                "تم التفعيل على غرفتك" to "Activated on your room",
                "فشل تفعيل الإيدي على الغرفة" to "Failed to activate the ID on the room",
                "رجع رقم الغرفة الأصلي" to "The room's original ID is back",
                "فشل إلغاء الإيدي على الغرفة" to "Failed to remove the ID from the room"
            ))
        }
    }

    /**
     * These three are set in onCreateView, and every later method relies on them, so nothing may
     * touch them before the view exists.
     */
    private lateinit var tvStoreCoins: TextView
    private lateinit var llStoreTabs: LinearLayout
    private lateinit var adapter: StoreAdapter

    /**
     * Async loaders re-render this key rather than the key they were started with, so late data
     * refreshes whichever tab is showing at that moment.
     */
    private var currentCategory = "frames"
    /**
     * A local copy of the wallet, kept current by coinListener. chargeAndGrant uses it only as a
     * quick pre-check before starting the real transaction.
     */
    private var coins = 0L

    /**
     * Entries take the form "category:id", for example "frames:gold". An item is counted only if
     * its stored expiry was later than the clock when the snapshot arrived. The set is not
     * re-checked over time, so an item that expires stays listed until the next snapshot.
     */
    private val ownedIds = HashSet<String>()   // لم تنتهِ صلاحيتها بعد
    /**
     * Same "category:id" form as ownedIds. cpListener also adds or removes the two cp keys here,
     * alongside what activeListener rebuilds.
     */
    private val activeIds = HashSet<String>()
    /**
     * Always holds an ms value taken from StoreRepository.durations: the first entry at start,
     * then whatever the last buy or gift dialog confirmed. fastBuy looks this value up by
     * equality, so it must stay one of those values.
     */
    private var lastDuration = StoreRepository.durations[0].ms

    /**
     * Listener handles are kept so onDestroyView can detach each one from the same path it was
     * added on.
     */
    private var coinListener: ValueEventListener? = null
    private var ownedListener: ValueEventListener? = null
    private var activeListener: ValueEventListener? = null

    private var extraItemsListener: StoreRepository.ExtraItemsListener? = null

    // سي بي في البروفايل (cpPartner + friendPartner)
    private var cpListener: ValueEventListener? = null

    // غرفة المستخدم + عناصر الإيدي المميز المشتراة لها
    private var myRoomId = ""
    /**
     * myRoomId is the latest roomId seen in the profile. attachedRoomId is the room whose nodes
     * actually carry the two room listeners, and it is what detaching uses.
     */
    private var attachedRoomId = ""   // الغرفة التي تم التسجيل على عناصرها
    /**
     * Keys here are always "roomSpecialId:<id>", so they merge directly with the user-level sets
     * in pushAdapterState.
     */
    private val roomOwnedIds = HashSet<String>()
    private val roomActiveIds = HashSet<String>()
    private var myRoomListener: ValueEventListener? = null
    private var roomStoreListener: ValueEventListener? = null
    private var roomActiveListener: ValueEventListener? = null

    /**
     * Used only to prefix tab labels. A category key missing from this map gets an empty prefix,
     * not an error.
     */
    private val categoryEmojis = mapOf(
        "frames" to "🖼️",
        "entry" to "🚪",
        "bubbles" to "🫧",
        "vip" to "👑",
        "specialId" to "🆔",
        "roomSpecialId" to "🏠",
        "cp" to "💕"
    )

    /**
     * All three cp actions (buy, fast buy, gift) open the same CP request dialog. Every other
     * category goes to its own buy, fast-buy or gift path.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = inflater.inflate(R.layout.fragment_store, container, false)
        tvStoreCoins = v.findViewById(R.id.tvStoreCoins)
        llStoreTabs = v.findViewById(R.id.llStoreTabs)

        val rv = v.findViewById<RecyclerView>(R.id.storeRecycler)
        rv.layoutManager = GridLayoutManager(requireContext(), 2)
        adapter = StoreAdapter(emptyList(),
            onBuy = { item -> if (item.category == "cp") showCpSendDialog(item) else showBuyDialog(item) },
            onFastBuy = { item -> if (item.category == "cp") showCpSendDialog(item) else fastBuy(item) },
            onGift = { item -> if (item.category == "cp") showCpSendDialog(item) else showGiftDialog(item) },
            onActivate = { item -> activateItem(item) },
            onDeactivateRoom = { item -> deactivateRoomItem(item) }
        )
        rv.adapter = adapter

        // Must run before any selectCategory call, because selectCategory colours tabs by matching
        // child index to category index.
        buildTabs()

        // With no signed-in uid, no balance or ownership listeners are registered. Coins then stay
        // at 0, and every purchase path stops early.
        AppSession.uid()?.let { attachListeners(it) }

        // Each loader callback re-renders the current tab, so whichever source finishes last still
        // shows up without the user switching tabs.
        StoreRepository.ensureFramesLoaded(RvDatabase.getInstance().getReference("frames")) {
            selectCategory(currentCategory)
        }
        StoreRepository.ensureAdsLoaded(RvDatabase.getInstance().getReference("ads")) {
            selectCategory(currentCategory)
        }
        // العناصر الإضافية — تحديث لحظي
        val root = RvDatabase.getInstance().getReference()
        // The returned handle is stored so onDestroyView can call detach on it.
        extraItemsListener = StoreRepository.listenExtraItems(root) { selectCategory(currentCategory) }
        // وجلب الفقاعات مباشرة
        StoreRepository.refreshExtraItems(root, "bubbles") { selectCategory(currentCategory) }
        // عناصر الإيدي المميز للبروفايل
        StoreRepository.ensureSpecialIdsLoaded(root) { selectCategory(currentCategory) }
        // عناصر الإيدي المميز للرومات
        StoreRepository.ensureRoomSpecialIdsLoaded(root) { selectCategory(currentCategory) }

        // First render uses whatever the repository already holds, which may be empty; the loader
        // callbacks above fill the grid in later.
        selectCategory("frames")
        return v
    }

    /**
     * Adds one pill per StoreRepository.categories entry, in list order. Tab index i therefore
     * always corresponds to categories[i], which selectCategory depends on.
     */
    private fun buildTabs() {
        val density = resources.displayMetrics.density
        StoreRepository.categories.forEach { cat ->
            // "vip" يُعرض بالإنجليزي (VIP)؛ البقية باسم الفئة
            val name = if (cat.key == "vip") "VIP" else cat.label
            val label = "${categoryEmojis[cat.key] ?: ""} $name"
            val tab = TextView(requireContext()).apply {
                text = "  $label  "
                textSize = 14f
                isAllCaps = false
                setTypeface(typeface, Typeface.BOLD)
                // The 16 and 38 values are dp, converted to pixels by display density.
                val hp = (16 * density).toInt()
                setPadding(hp, 0, hp, 0)
                minHeight = (38 * density).toInt()
                gravity = Gravity.CENTER_VERTICAL
                // Clicking a tab only switches the category and plays a click; no data reload
                // starts here except the live refreshes inside selectCategory.
                setOnClickListener { selectCategory(cat.key); GameSoundManager.click() }
            }
            llStoreTabs.addView(tab)
        }
    }

    /**
     * Recolours every tab, shows the cached items at once, then for live categories asks the
     * repository to refresh and re-renders when it answers.
     */
    private fun selectCategory(key: String) {
        currentCategory = key
        // Assumes the tab row holds exactly one child per category, in the same order. Extra
        // children or a reordered list would highlight the wrong pill.
        for (i in 0 until llStoreTabs.childCount) {
            val tab = llStoreTabs.getChildAt(i) as TextView
            val sel = StoreRepository.categories[i].key == key
            tab.setTextColor(if (sel) Color.parseColor("#2A1B00") else Color.parseColor("#9AA3B5"))
            tab.setBackgroundResource(if (sel) R.drawable.bg_category_pill_active else R.drawable.bg_category_pill)
        }
        adapter.setItems(StoreRepository.itemsFor(key))
        // تحديث الفئات ذات المصادر الحيّة (تصل لاحقاً)
        if (key == "bubbles" || key == "vip") {
            StoreRepository.refreshExtraItems(RvDatabase.getInstance().getReference(), key) {
                // Re-renders currentCategory rather than key, so a reply that arrives after the
                // user has switched tabs does not overwrite the new tab with this category's
                // items.
                adapter.setItems(StoreRepository.itemsFor(currentCategory))
            }
        }
        if (key == "specialId") {
            StoreRepository.refreshSpecialIds(RvDatabase.getInstance().getReference()) {
                adapter.setItems(StoreRepository.itemsFor(currentCategory))
            }
        }
        if (key == "roomSpecialId") {
            StoreRepository.refreshRoomSpecialIds(RvDatabase.getInstance().getReference()) {
                adapter.setItems(StoreRepository.itemsFor(currentCategory))
            }
        }
    }

    private fun attachListeners(uid: String) {
        val db = RvDatabase.getInstance()
        // A missing or non-numeric value reads as 0. "%,d" groups digits using the default locale,
        // for example 1234567 becomes "1,234,567" in an English locale.
        coinListener = db.getReference("users").child(uid).child("coins")
            .addValueEventListener(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    coins = (snapshot.value as? Number)?.toLong() ?: 0L
                    tvStoreCoins.text = "🪙 ${String.format("%,d", coins)}"
                }
                override fun onCancelled(error: DatabaseError) {}
            })
        ownedListener = db.getReference("users").child(uid).child("store")
            .addValueEventListener(object : ValueEventListener {
                // The store node nests category, then item id, then expiry in ms. Example:
                // store/frames/gold = now+3,600,000 gives "frames:gold". A value of 0, a missing
                // value or a non-numeric value drops the item.
                override fun onDataChange(snapshot: DataSnapshot) {
                    val now = System.currentTimeMillis()
                    ownedIds.clear()
                    for (catSnap in snapshot.children) {
                        val cat = catSnap.key ?: continue
                        for (itemSnap in catSnap.children) {
                            val id = itemSnap.key ?: continue
                            val exp = (itemSnap.value as? Number)?.toLong() ?: 0L
                            if (exp > now) ownedIds.add("$cat:$id")
                        }
                    }
                    pushAdapterState()
                }
                override fun onCancelled(error: DatabaseError) {}
            })
        activeListener = db.getReference("users").child(uid).child("active")
            .addValueEventListener(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    activeIds.clear()
                    for (catSnap in snapshot.children) {
                        val cat = catSnap.key ?: continue
                        for (itemSnap in catSnap.children) {
                            val id = itemSnap.key ?: continue
                            val exp = (itemSnap.value as? Number)?.toLong() ?: 0L
                            // The clock is read again for each item here, while the owned listener
                            // reads it once per snapshot; either way only future expiries count.
                            if (exp > System.currentTimeMillis()) activeIds.add("$cat:$id")
                        }
                    }
                    pushAdapterState()
                }
                override fun onCancelled(error: DatabaseError) {}
            })

        // عرض السي بي على بطاقة الأزواج — من cpPartner/friendPartner في البروفايل.
        // الحب والصداقة يُمثّلان على البطاقة كمنتج مفعّل.
        cpListener = db.getReference("users").child(uid)
            .addValueEventListener(object : ValueEventListener {
                // Listens on the whole user node. A non-empty partner marks the matching cp
                // product as both owned and active. An empty or absent partner removes both keys;
                // a value that trims to empty counts as absent.
                override fun onDataChange(snapshot: DataSnapshot) {
                    val lovePartner = snapshot.child("cpPartner").value?.toString()?.trim().orEmpty()
                    val friendPartner = snapshot.child("friendPartner").value?.toString()?.trim().orEmpty()
                    if (lovePartner.isNotEmpty() && !activeIds.contains("cp:cp_love")) {
                        activeIds.add("cp:cp_love"); ownedIds.add("cp:cp_love")
                    } else if (lovePartner.isEmpty()) {
                        activeIds.remove("cp:cp_love"); ownedIds.remove("cp:cp_love")
                    }
                    if (friendPartner.isNotEmpty() && !activeIds.contains("cp:cp_friend")) {
                        activeIds.add("cp:cp_friend"); ownedIds.add("cp:cp_friend")
                    } else if (friendPartner.isEmpty()) {
                        activeIds.remove("cp:cp_friend"); ownedIds.remove("cp:cp_friend")
                    }
                    pushAdapterState()
                }
                override fun onCancelled(error: DatabaseError) {}
            })

        // غرفة المستخدم — نراقبها لإظهار الإيدي المميز كمفعّل على بطاقة المالك
        myRoomListener = db.getReference("users").child(uid).child("roomId")
            .addValueEventListener(object : ValueEventListener {
                // The value is trimmed, and a missing or blank value becomes "", meaning no room.
                // An unchanged id returns early so the room listeners are not registered twice on
                // the same nodes.
                override fun onDataChange(snapshot: DataSnapshot) {
                    val roomId = snapshot.value?.toString()?.trim().orEmpty()
                    if (roomId == myRoomId) return
                    myRoomId = roomId
                    attachRoomListeners(db, roomId)
                }
                override fun onCancelled(error: DatabaseError) {}
            })
    }

    /** يربط مستمعي عناصر الإيدي المميز داخل الغرفة (rooms/<id>/store و active) */
    private fun attachRoomListeners(db: RvDatabase, roomId: String) {
        // إلغاء الربط القديم (غرفة سابقة)
        if (attachedRoomId.isNotEmpty()) {
            val oldRef = db.getReference("rooms").child(attachedRoomId)
            roomStoreListener?.let { oldRef.child("store").child("roomSpecialId").removeEventListener(it) }
            roomActiveListener?.let { oldRef.child("active").child("roomSpecialId").removeEventListener(it) }
        }
        attachedRoomId = roomId
        // Clearing both sets first means items from a previous room never show against the new
        // one, even before its first snapshot arrives.
        roomOwnedIds.clear()
        roomActiveIds.clear()
        // With no room, the cleared sets are still pushed, so room items lose their owned and
        // active state at once.
        if (roomId.isEmpty()) { pushAdapterState(); return }

        val ref = db.getReference("rooms").child(roomId)
        roomStoreListener = ref.child("store").child("roomSpecialId")
            .addValueEventListener(object : ValueEventListener {
                // Unlike the user store, this node holds item ids directly under roomSpecialId,
                // with expiries in ms, so there is one loop level instead of two.
                override fun onDataChange(snapshot: DataSnapshot) {
                    val now = System.currentTimeMillis()
                    roomOwnedIds.clear()
                    for (itemSnap in snapshot.children) {
                        val id = itemSnap.key ?: continue
                        val exp = (itemSnap.value as? Number)?.toLong() ?: 0L
                        if (exp > now) roomOwnedIds.add("roomSpecialId:$id")
                    }
                    pushAdapterState()
                }
                override fun onCancelled(error: DatabaseError) {}
            })
        roomActiveListener = ref.child("active").child("roomSpecialId")
            .addValueEventListener(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    val now = System.currentTimeMillis()
                    roomActiveIds.clear()
                    for (itemSnap in snapshot.children) {
                        val id = itemSnap.key ?: continue
                        val exp = (itemSnap.value as? Number)?.toLong() ?: 0L
                        if (exp > now) roomActiveIds.add("roomSpecialId:$id")
                    }
                    pushAdapterState()
                }
                override fun onCancelled(error: DatabaseError) {}
            })
    }

    /** يدمج ملكاً/تفعيلاً على مستوى المستخدم + الغرفة ويدفعه للمحوّل */
    private fun pushAdapterState() {
        // Fresh copies are handed over each time, so later clears of the fields do not change what
        // the adapter already holds. Any key in either set counts as owned or active.
        adapter.setOwned(HashSet<String>(ownedIds).apply { addAll(roomOwnedIds) })
        adapter.setActive(HashSet<String>(activeIds).apply { addAll(roomActiveIds) })
    }

    /**
     * إرسال طلب سي بي من المتجر: يكتب ايدي الصديق ويرسل الطلب عبر CpManager.
     * سي الحب (cp_love) بـ 💕؛ الصداقة (cp_friend) بـ 🤝.
     */
    private fun showCpSendDialog(item: StoreItem) {
        val ctx = requireContext()
        val density = resources.displayMetrics.density
        // Without a signed-in uid the dialog never opens, and no message is shown.
        val uid = myUid(); if (uid.isEmpty()) return
        // Any id other than "cp_love" is sent as kind "friend" with the 🤝 emoji.
        val kind = if (item.id == "cp_love") "love" else "friend"
        val emoji = if (item.id == "cp_love") "💕" else "🤝"

        val input = EditText(ctx).apply {
            hint = L10n.t("ايدي الصديق (مثال: A123456)"); setTextColor(Color.WHITE)
            setHintTextColor(Color.parseColor("#888888")); setSingleLine(true)
        }
        val layout = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(density, 7), dp(density, 7), dp(density, 7), 0)
            addView(input)
        }

        // نص يشرح الخصم والاسترجاع
        val msg = L10n.t("يُرسل طلب لصديقك — يخصم ثمنه (80,000 🪙) منك فوراً، وإذا رفض يرجعلك كامل المبلغ 🙏")
        // This method itself neither checks the coin balance nor writes to the wallet. It only
        // collects the target id and passes it, with the kind, to CpManager.sendRequest.
        val dialog = AlertDialog.Builder(ctx)
            .setTitle("$emoji ${item.name}")
            .setMessage(msg)
            .setView(layout)
            .setNegativeButton(L10n.t("إلغاء"), null)
            .setPositiveButton(L10n.t("إرسال")) { _, _ ->
                val target = input.text.toString().trim()
                // An empty id shows a toast. The dialog still closes, because the positive button
                // dismisses it, so the user must reopen it to retry.
                if (target.isEmpty()) {
                    Toast.makeText(ctx, L10n.t("اكتب ايدي الصديق"), Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                CpManager.sendRequest(uid, target, kind, CpSendResultCallback(this, ctx, emoji))
            }
            .create()
        // A failure to show this dialog is swallowed silently; the buy and gift dialogs show a
        // toast instead.
        try { dialog.show() } catch (_: Exception) { }
    }

    /**
     * شريط الشراء: يحدّد المدة ويضغط شراء.
     * لعناصر roomSpecialId يكون الشراء لغرفة المشتري.
     */
    private fun showBuyDialog(item: StoreItem) {
        // إيدي الغرفة لازم يتركّب على غرفة المشتري — بدون غرفة ما منكمل
        if (item.category == "roomSpecialId" && !hasMyRoom()) return
        val ctx = requireContext()
        val durations = StoreRepository.durations
        // Each choice shows its own price, for example a label followed by "— 🪙1,500", taken from
        // StoreRepository.priceFor for that duration.
        val names = durations.map { d ->
            "${d.label} — 🪙${String.format("%,d", StoreRepository.priceFor(item, d.ms))}"
        }.toTypedArray()
        // إذا الفترة الأخيرة مو موجودة بالقائمة، نرجع للأول.
        val defaultIdx = durations.indexOfFirst { it.ms == lastDuration }.coerceAtLeast(0)
        // Updated by the single-choice click listener, so the buy button reads the last row
        // tapped, or the preselected row if none was tapped.
        var chosen = defaultIdx
        val dialog = AlertDialog.Builder(ctx)
            .setTitle("${L10n.t("شراء:")} ${item.name} ${item.emoji}")
            .setSingleChoiceItems(names, chosen) { _, which -> chosen = which }
            .setNegativeButton(L10n.t("إلغاء"), null)
            .setPositiveButton(L10n.t("اشتري")) { _, _ ->
                val d = durations[chosen]
                // Remembered so the next fast buy and the next dialog's preselection reuse this
                // duration.
                lastDuration = d.ms
                // Room items are charged to the buyer but written under myRoomId. All other
                // categories are written under the buyer's own uid.
                if (item.category == "roomSpecialId") {
                    buyForRoom(item, d.ms, StoreRepository.priceFor(item, d.ms), myRoomId)
                } else {
                    purchase(item, d.ms, StoreRepository.priceFor(item, d.ms), myUid())
                }
            }
            .create()
        try { dialog.show() } catch (_: Exception) {
            Toast.makeText(ctx, L10n.t("تعذر فتح نافذة الشراء"), Toast.LENGTH_SHORT).show()
        }
    }

    /** يتأكد إن عند المستخدم غرفة قبل شراء إيدي مميز لها */
    private fun hasMyRoom(): Boolean {
        // A false result also shows the no-room toast, so callers only need to return.
        if (myRoomId.isNotEmpty()) return true
        Toast.makeText(
            requireContext(),
            L10n.t("ما عندك غرفة — افتح غرفة أولاً عشان تشتري إيدي مميز لها"),
            Toast.LENGTH_SHORT
        ).show()
        return false
    }

    /**
     * شراء سريع: يشتري بآخر مدة اخترتها.
     * لـ roomSpecialId يشتري لغرفة المشتري (متحقّق إنه عنده غرفة)
     */
    private fun fastBuy(item: StoreItem) {
        // Checks both the user set and the current room set, using the same "category:id" key the
        // listeners build.
        if (ownedIds.contains("${item.category}:${item.id}") ||
            roomOwnedIds.contains("${item.category}:${item.id}")) {
            Toast.makeText(requireContext(), L10n.t("أنت مالكها بالفعل"), Toast.LENGTH_SHORT).show(); return
        }
        if (item.category == "roomSpecialId" && !hasMyRoom()) return
        // Buys straight away with no dialog, at the duration last confirmed, or the first duration
        // if none has been confirmed yet.
        val d = StoreRepository.durations.first { it.ms == lastDuration }
        if (item.category == "roomSpecialId") {
            buyForRoom(item, d.ms, StoreRepository.priceFor(item, d.ms), myRoomId)
        } else {
            purchase(item, d.ms, StoreRepository.priceFor(item, d.ms), myUid())
        }
    }

    /**
     * إهداء عنصر إيدي مميز (roomSpecialId) لغرفة يحدّدها المهدي بإيديها،
     * ويخصم من رصيد المهدي.
     */
    private fun showRoomGiftDialog(item: StoreItem) {
        val ctx = requireContext()
        val density = ctx.resources.displayMetrics.density

        // ايدي الغرفة + مدة الإهداء
        val input = EditText(ctx).apply {
            hint = L10n.t("ايدي الغرفة (مثال: ROYAL9)"); setTextColor(Color.WHITE)
            setHintTextColor(Color.parseColor("#888888")); setSingleLine(true)
        }
        // Unlike the buy dialog, this one always preselects the first duration, whatever
        // lastDuration holds.
        val group = RadioGroup(ctx).apply { orientation = LinearLayout.VERTICAL }
        val durations = StoreRepository.durations
        val dIds = IntArray(durations.size)
        durations.forEachIndexed { i, d ->
            val rb = RadioButton(ctx).apply {
                id = View.generateViewId()
                text = "${d.label} — 🪙${String.format("%,d", StoreRepository.priceFor(item, d.ms))}"
                setTextColor(Color.WHITE)
            }
            group.addView(rb); dIds[i] = rb.id
        }
        group.check(dIds[0])
        val layout = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(density, 7), dp(density, 7), dp(density, 7), 0)
            addView(input); addView(group)
        }
        val dialog = AlertDialog.Builder(ctx)
            .setTitle("${L10n.t("إهداء:")} ${item.name} ${item.emoji}")
            .setView(layout)
            .setNegativeButton(L10n.t("إلغاء"), null)
            .setPositiveButton(L10n.t("إرسال")) { _, _ ->
                val typedId = input.text.toString().trim()
                if (typedId.isEmpty()) {
                    Toast.makeText(ctx, L10n.t("اكتب ايدي الغرفة"), Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                // Starts from lastDuration and is replaced only when a radio button matches. Since
                // the first button is checked at creation, a match is expected.
                var dur = lastDuration
                durations.forEachIndexed { i, d ->
                    if (dIds[i] == group.checkedRadioButtonId) dur = d.ms
                }
                lastDuration = dur
                // The typed id is resolved to a room id first. The chosen duration is boxed in a
                // LongRef for RoomGiftDialogCallback, which gets the fragment, the item and that
                // duration.
                RoomIdResolver.findRoomIdById(RvDatabase.getInstance().getReference(), typedId,
                    RoomGiftDialogCallback(ctx, this, item, Ref.LongRef().also { it.element = dur }))
            }
            .create()
        try { dialog.show() } catch (_: Exception) {
            Toast.makeText(ctx, L10n.t("تعذر فتح نافذة الإهداء"), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * شيت الهدية: يكتب ايدي الصديق + المدة ويرسل (مع خصم سعر المدة).
     * لفئة roomSpecialId الإهداء يكون لغرفة (يكتب ايدي الغرفة).
     */
    private fun showGiftDialog(item: StoreItem) {
        // Room special IDs go to a room, not a person, so they take the room-gift dialog instead.
        if (item.category == "roomSpecialId") { showRoomGiftDialog(item); return }
        val ctx = requireContext()
        val density = ctx.resources.displayMetrics.density

        val input = EditText(ctx).apply {
            hint = L10n.t("ايدي الصديق (مثال: A123456)"); setTextColor(Color.WHITE)
            setHintTextColor(Color.parseColor("#888888")); setSingleLine(true)
        }
        val group = RadioGroup(ctx).apply { orientation = LinearLayout.VERTICAL }
        val durations = StoreRepository.durations
        // ids نولّدها لربط الراديو بالمدة
        val dIds = IntArray(durations.size)
        durations.forEachIndexed { i, d ->
            val rb = RadioButton(ctx).apply {
                id = View.generateViewId()
                text = "${d.label} — 🪙${String.format("%,d", StoreRepository.priceFor(item, d.ms))}"
                setTextColor(Color.WHITE)
            }
            group.addView(rb); dIds[i] = rb.id
        }
        group.check(dIds[0])

        val layout = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(density, 7), dp(density, 7), dp(density, 7), 0)
            addView(input); addView(group)
        }
        val dialog = AlertDialog.Builder(ctx)
            .setTitle("${L10n.t("إهداء:")} ${item.name} ${item.emoji}")
            .setView(layout)
            .setNegativeButton(L10n.t("إلغاء"), null)
            .setPositiveButton(L10n.t("إرسال")) { _, _ ->
                val target = input.text.toString().trim()
                if (target.isEmpty()) {
                    Toast.makeText(ctx, L10n.t("اكتب ايدي الصديق"), Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                // Same mapping as the room dialog: start from lastDuration, then switch to the
                // duration whose button is checked.
                var dur = lastDuration
                durations.forEachIndexed { i, d ->
                    if (dIds[i] == group.checkedRadioButtonId) dur = d.ms
                }
                lastDuration = dur
                // The friend's display id is resolved to a uid before anything is charged;
                // GiftDialogCallback receives the item and the boxed duration.
                findUidByDisplayId(target, GiftDialogCallback(ctx, this, item, Ref.LongRef().also { it.element = dur }))
            }
            .create()
        try { dialog.show() } catch (_: Exception) {
            Toast.makeText(ctx, L10n.t("تعذر فتح نافذة الإهداء"), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Returns "" rather than null, so callers test isEmpty to detect a signed-out session.
     */
    private fun myUid(): String = AppSession.uid() ?: ""

    /**
     * The result is the resolved uid, or null when UserResolver finds none.
     */
    private fun findUidByDisplayId(displayId: String, result: (String?) -> Unit) {
        UserResolver.findUidByDisplayId(RvDatabase.getInstance().getReference(), displayId) { uid ->
            result(uid)
        }
    }

    /**
     * تفعيل عنصر مملوك.
     * roomSpecialId يُفعَّل على مستوى غرفة المستخدم.
     */
    private fun activateItem(item: StoreItem) {
        // Activation needs a signed-in uid, even for room items, which then use myRoomId rather
        // than the uid.
        val uid = myUid(); if (uid.isEmpty()) return

        if (item.category == "roomSpecialId") {
            if (myRoomId.isEmpty()) {
                Toast.makeText(requireContext(),
                    L10n.t("ما عندك غرفة — افتح غرفة أولاً عشان تشتري إيدي مميز لها"),
                    Toast.LENGTH_SHORT).show()
                return
            }
            // The whole database root is passed, not a room reference, together with myRoomId.
            StoreRepository.activateRoomSpecial(
                RvDatabase.getInstance().getReference(), myRoomId, item
            ) { ok ->
                activity?.runOnUiThread {
                    if (ok) {
                        GameSoundManager.click()
                        Toast.makeText(requireContext(),
                            "${L10n.t("تم التفعيل على غرفتك")} 🏠 ${item.name}",
                            Toast.LENGTH_SHORT).show()
                    } else {
                        Toast.makeText(requireContext(),
                            L10n.t("فشل تفعيل الإيدي على الغرفة"),
                            Toast.LENGTH_SHORT).show()
                    }
                }
            }
            return
        }

        // User-level items are activated under users/<uid>. The repository decides success, and a
        // false result is reported as failed or expired.
        StoreRepository.activate(
            RvDatabase.getInstance().getReference("users").child(uid), item
        ) { ok ->
            activity?.runOnUiThread {
                if (ok) {
                    GameSoundManager.click()
                    Toast.makeText(requireContext(),
                        "${L10n.t("تم التفعيل:")} ${item.emoji} ${item.name}",
                        Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(requireContext(),
                        L10n.t("فشل التفعيل أو انتهى العنصر"),
                        Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /** يسحب الإيدي المميز من الغرفة ويرجع الأصلي */
    private fun deactivateRoomItem(item: StoreItem) {
        // Quietly does nothing for non-room items or when the user has no room.
        if (item.category != "roomSpecialId" || myRoomId.isEmpty()) return
        StoreRepository.deactivateRoomSpecial(
            RvDatabase.getInstance().getReference(), myRoomId, item.id
        ) { ok ->
            activity?.runOnUiThread {
                if (ok) {
                    GameSoundManager.click()
                    Toast.makeText(requireContext(),
                        L10n.t("رجع رقم الغرفة الأصلي"), Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(requireContext(),
                        L10n.t("فشل إلغاء الإيدي على الغرفة"), Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * شراء عنصر إيدي مميز (roomSpecialId) لغرفة — يُحسب هدية إذا الغرفة
     * ليست غرفة المشتري.
     */
    fun buyForRoom(item: StoreItem, durationMs: Long, price: Long, roomId: String) {
        // An empty room id, for example from a room lookup that found nothing, shows the
        // room-not-found toast and charges nothing.
        if (roomId.isEmpty()) {
            Toast.makeText(requireContext(), L10n.t("ما لقينا ها الغرفة 🙁"), Toast.LENGTH_SHORT).show()
            return
        }
        if (myUid().isEmpty()) return
        // Counted as a gift whenever the target differs from the buyer's own room. Example:
        // myRoomId "r1" and roomId "r2" give isGift = true.
        chargeAndGrant(price) { grantToRoom(roomId, item, durationMs, isGift = roomId != myRoomId) }
    }

    // ===== منطق الشراء =====
    /** شراء لنفسي أو إهداء لصديق (الخصم موحّد من محفظتي) */
    fun purchase(item: StoreItem, durationMs: Long, price: Long, targetUid: String) {
        val uid = myUid(); if (uid.isEmpty()) return
        // The buyer's wallet is always the one charged. isGift is true only when targetUid differs
        // from the buyer's uid, for example when the gift dialog resolves a friend's uid.
        chargeAndGrant(price) { grantItem(targetUid, item, durationMs, isGift = (targetUid != uid)) }
    }

    /** يقتطع الثمن من محفظتي (transaction آمنة) ثم ينفّذ onCommitted عند النجاح. */
    private fun chargeAndGrant(price: Long, onCommitted: () -> Unit) {
        // A pre-check against the cached balance. Example: coins 500 and price 800 show the
        // not-enough-coins toast and no transaction starts.
        if (coins < price) {
            Toast.makeText(requireContext(), L10n.t("ما يكفيك كوينز 🪙"), Toast.LENGTH_SHORT).show()
            return
        }
        val coinsRef = RvDatabase.getInstance().getReference("users").child(myUid()).child("coins")
        // يُعلَّم عند رفض الخصم لقلّة الرصيد
        coinsRef.runTransaction(ChargeAndGrantHandler(price, Ref.BooleanRef(), onCommitted, this))
    }

    /**
     * إثبات ملكية عنصر لغرفة (إهداء أو بعد شراء): يمدّد الصلاحية
     * على rooms/<roomId>/store/<category>/<id>.
     */
    private fun grantToRoom(roomId: String, item: StoreItem, durationMs: Long, isGift: Boolean) {
        val db = RvDatabase.getInstance()
        val ref = db.getReference("rooms").child(roomId).child("store")
            .child(item.category).child(item.id)
        // The current expiry is read before the write so the listener can build on it. Only a
        // success listener is attached here.
        ref.get().addOnSuccessListener(GrantToRoomSnapshotListener(ref, durationMs, this, isGift, item))
    }

    private fun grantItem(targetUid: String, item: StoreItem, durationMs: Long, isGift: Boolean) {
        val db = RvDatabase.getInstance()
        // storeRef, db and targetUid are passed to the listener so the write lands in the
        // recipient's store, which is not necessarily the buyer's.
        val storeRef = db.getReference("users").child(targetUid).child("store")
        // الصلاحية الجديدة تُضاف فوق المتبقي (أو من الآن إذا انتهت)
        storeRef.child(item.category).child(item.id).get()
            .addOnSuccessListener(GrantItemSnapshotListener(storeRef, item, durationMs, db, targetUid, isGift, this))
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Each removal uses the same child path the listener was added on; a listener removed from
        // a different path would keep firing.
        AppSession.uid()?.let { uid ->
            val ref = RvDatabase.getInstance().getReference("users").child(uid)
            coinListener?.let { ref.child("coins").removeEventListener(it) }
            ownedListener?.let { ref.child("store").removeEventListener(it) }
            activeListener?.let { ref.child("active").removeEventListener(it) }
            cpListener?.let { ref.removeEventListener(it) }
            myRoomListener?.let { ref.child("roomId").removeEventListener(it) }
        }
        // أوقف مستمعي الغرفة يدوياً
        if (attachedRoomId.isNotEmpty()) {
            val rr = RvDatabase.getInstance().getReference("rooms").child(attachedRoomId)
            roomStoreListener?.let { rr.child("store").child("roomSpecialId").removeEventListener(it) }
            roomActiveListener?.let { rr.child("active").child("roomSpecialId").removeEventListener(it) }
        }
        // Clearing both ids matters if the view is recreated: otherwise myRoomListener's equality
        // check would skip the first roomId, and room listeners would never re-attach.
        attachedRoomId = ""
        myRoomId = ""
        extraItemsListener?.detach(); extraItemsListener = null
    }

    /**
     * Truncates toward zero. Example: 7 dp at density 2.75 gives 19.25, which becomes 19 px.
     */
    private fun dp(density: Float, v: Int) = (v * density).toInt()
}
