/*
 * Shows a store of paid entry passes and the user's own unexpired passes in two tabs over one
 * RecyclerView. Three realtime listeners feed the state: the ads node fills storeItems,
 * users/{uid}/ownedAds fills ownedExpiries, and users/{uid}/coins fills coins. refreshMine joins
 * ownedExpiries with a one-shot read of ads to build mineItems, and every list change ends in
 * selectTab, which hands the list for currentTab to the adapter. Buying runs confirmBuy, then a
 * coin transaction in purchase, then grant, which extends the expiry by a year, mirrors it under
 * the store entry and activates it.
 */
package com.valmerix.app

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.valmerix.rvdb.DataSnapshot
import com.valmerix.rvdb.DatabaseError
import com.valmerix.rvdb.MutableData
import com.valmerix.rvdb.RvDatabase
import com.valmerix.rvdb.ServerValue
import com.valmerix.rvdb.Transaction
import com.valmerix.rvdb.ValueEventListener
import java.util.Locale

/**
 * Entry-pass marketplace (RvDatabase): published `ads` records with a
 * `price` are the products, buying costs coins and grants the pass for
 * one year.
 */
class AdsMarketActivity : AppCompatActivity() {

    companion object {
        /**
         * Runs once, when the companion is first loaded, so the English texts exist before any
         * L10n.t call in this class.
         */
        init {
            L10n.register(
                mapOf(
                    "لا توجد دخوليات في المتجر بعد" to "No entry passes in the store yet",
                    "ما عندك دخوليات — اشتري من المتجر 🛍️" to "You don't have entry passes — buy from the store 🛍️",
                    "ما يكفيك كوينز 🪙" to "Not enough coins 🪙",
                    "شراء دخولية 🛍️" to "Buy Entry Pass 🛍️",
                    "إلغاء" to "Cancel",
                    "اشتري" to "Buy",
                    "تم شراء الدخولية ومفعّلة ✔" to "Entry pass purchased and activated ✔",
                )
            )
        }
    }

    /**
     * Last balance from the coins listener; confirmBuy uses it only as a quick pre-check, and
     * purchase checks the stored value again inside the transaction.
     */
    private var coins = 0L
    /**
     * Holds "store" or "mine"; selectTab treats any value other than "store" as the mine tab.
     */
    private var currentTab = "store"
    private val storeItems = mutableListOf<AdMarketItem>()
    private val mineItems = mutableListOf<AdMarketItem>()
    /**
     * Unexpired passes as ad id to expiry millis, kept here so the ads listener can rebuild
     * mineItems without waiting for the next ownedAds change.
     */
    private var ownedExpiries: Map<String, Long> = emptyMap()

    private lateinit var recycler: RecyclerView
    private lateinit var tvCoins: TextView
    private lateinit var tvEmpty: TextView
    private lateinit var btnTabStore: TextView
    private lateinit var btnTabMine: TextView
    private lateinit var adapter: AdsMarketAdapter

    /**
     * The listener objects are kept so onDestroy can remove them from the same references they
     * were added to.
     */
    private var adsListener: ValueEventListener? = null
    private var ownedListener: ValueEventListener? = null
    private var coinListener: ValueEventListener? = null

    /**
     * An empty uid means no signed-in user; onCreate then attaches no listeners and purchase
     * returns at once.
     */
    private val myUid: String get() = AppSession.uid().orEmpty()

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        setContentView(R.layout.activity_ads_market)

        recycler = findViewById(R.id.recyclerAdsMarket)
        tvCoins = findViewById(R.id.tvMarketCoins)
        tvEmpty = findViewById(R.id.txtEmptyMarket)
        btnTabStore = findViewById(R.id.btnTabStore)
        btnTabMine = findViewById(R.id.btnTabMine)

        recycler.layoutManager = LinearLayoutManager(this)
        // The adapter gets two callbacks: one for the buy action and one for opening an item's
        // media.
        adapter = AdsMarketAdapter(::confirmBuy, ::openMedia)
        recycler.adapter = adapter

        btnTabStore.setOnClickListener { selectTab("store") }
        btnTabMine.setOnClickListener { selectTab("mine") }

        // Without a uid nothing is loaded, so both tabs stay empty and show their empty texts.
        if (myUid.isNotEmpty()) {
            attachAdsListener()
            attachOwnedListener(myUid)
            attachCoinsListener(myUid)
        }
        // The lists are still empty at this point, so the empty text shows until the first
        // onDataChange calls selectTab again.
        selectTab("store")
    }

    /**
     * Re-applies the whole tab state on every call (colors, adapter list, empty label), which is
     * why the listeners call it with currentTab to refresh the screen.
     */
    private fun selectTab(tab: String) {
        currentTab = tab
        btnTabStore.setTextColor(if (tab == "store") Color.parseColor("#00E5FF") else Color.parseColor("#888888"))
        btnTabMine.setTextColor(if (tab == "mine") Color.parseColor("#00E5FF") else Color.parseColor("#888888"))
        val list = if (tab == "store") storeItems else mineItems
        adapter.setItems(list)
        tvEmpty.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
        tvEmpty.text = if (tab == "store")
            L10n.t("لا توجد دخوليات في المتجر بعد")
        else
            L10n.t("ما عندك دخوليات — اشتري من المتجر 🛍️")
    }

    // ----------------------------------------------------- السجلات (board records)
    private fun attachAdsListener() {
        // onDataChange delivers the whole ads node on each change, so storeItems is cleared and
        // rebuilt rather than patched.
        adsListener = RvDatabase.getInstance().getReference("ads").addValueEventListener(
            object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    storeItems.clear()
                    for (child in snapshot.children) {
                        // Rows without a key are skipped; only published rows with price above 0
                        // enter the store, so a missing or non-numeric price, read as 0, keeps an
                        // ad out.
                        val key = child.key ?: continue
                        val item = AdMarketItem(key).apply {
                            title = child.child("title").value?.toString() ?: ""
                            price = (child.child("price").value as? Number)?.toLong() ?: 0L
                            createdAt = (child.child("createdAt").value as? Number)?.toLong() ?: 0L
                            // True for a boolean true or for a string that reads as "true"
                            // ignoring case; a missing value, "yes" or 1 gives false.
                            published = (child.child("published").value == true) ||
                                child.child("published").value?.toString().toBoolean()
                            givenTo = child.child("givenTo").value?.toString() ?: ""
                            imageUrl = child.child("imageUrl").value?.toString() ?: ""
                            videoUrl = child.child("videoUrl").value?.toString() ?: ""
                            audioUrl = child.child("audioUrl").value?.toString() ?: ""
                            imageData = child.child("imageData").value?.toString() ?: ""
                            videoData = child.child("videoData").value?.toString() ?: ""
                            audioData = child.child("audioData").value?.toString() ?: ""
                            imageCount = (child.child("imageCount").value as? Number)?.toInt() ?: 0
                            videoCount = (child.child("videoCount").value as? Number)?.toInt() ?: 0
                            audioCount = (child.child("audioCount").value as? Number)?.toInt() ?: 0
                            imageMime = child.child("imageMime").value?.toString().orEmpty()
                            videoMime = child.child("videoMime").value?.toString().orEmpty()
                            audioMime = child.child("audioMime").value?.toString().orEmpty()
                        }
                        // ملكيتي تأتي من الخريطة users/ownedAds
                        if (item.published && item.price > 0) storeItems.add(item)
                    }
                    // Newest first; rows without a numeric createdAt read as 0 and sort last.
                    storeItems.sortByDescending { it.createdAt }
                    selectTab(currentTab)
                    // «ملكيتي» is rebuilt from the owned passes, which this listener does not carry.
                    refreshMine(ownedExpiries)
                }
                // Errors are ignored, and the lists keep their last contents.
                override fun onCancelled(e: DatabaseError) {}
            },
        )
    }

    // ----------------------------------------------------- ملكيتي: users/ownedAds/{adId} = expiry
    private fun attachOwnedListener(uid: String) {
        ownedListener = RvDatabase.getInstance().getReference("users").child(uid).child("ownedAds")
            .addValueEventListener(object : ValueEventListener {
                // The whole ownedAds map arrives each time. Entries whose expiry is not after now,
                // including non-numeric ones read as 0, are dropped. An expired pass therefore
                // leaves the list only on the next change to this node, not on a timer.
                override fun onDataChange(snapshot: DataSnapshot) {
                    val expiries = mutableMapOf<String, Long>()
                    for (child in snapshot.children) {
                        val adId = child.key ?: continue
                        val expiry = (child.value as? Number)?.toLong() ?: 0L
                        if (expiry > System.currentTimeMillis()) expiries[adId] = expiry
                    }
                    ownedExpiries = expiries
                    refreshMine(expiries)
                }
                override fun onCancelled(e: DatabaseError) {}
            })
    }

    /** يحول خريطة owned (adId → expiry) إلى عناصر «ملكيتي» بخصائصها الكاملة. */
    private fun refreshMine(expiries: Map<String, Long>) {
        // With no owned passes, mineItems is cleared at once without reading ads.
        if (expiries.isEmpty()) {
            mineItems.clear()
            selectTab(currentTab)
            return
        }
        // One-shot read of the full ads node. Unlike the store, published and price are not
        // checked here, so a pass stays listed after its ad is unpublished. It is left out only
        // when the ad record no longer exists.
        RvDatabase.getInstance().getReference("ads").get()
            .addOnSuccessListener { snap ->
                val fresh = mutableListOf<AdMarketItem>()
                for ((adId, expiry) in expiries) {
                    val c = snap.child(adId)
                    if (!c.exists()) continue
                    val item = AdMarketItem(adId).apply {
                        title = c.child("title").value?.toString() ?: ""
                        price = (c.child("price").value as? Number)?.toLong() ?: 0L
                        createdAt = (c.child("createdAt").value as? Number)?.toLong() ?: 0L
                        imageUrl = c.child("imageUrl").value?.toString() ?: ""
                        videoUrl = c.child("videoUrl").value?.toString() ?: ""
                        audioUrl = c.child("audioUrl").value?.toString() ?: ""
                        imageData = c.child("imageData").value?.toString() ?: ""
                        videoData = c.child("videoData").value?.toString() ?: ""
                        audioData = c.child("audioData").value?.toString() ?: ""
                        imageCount = (c.child("imageCount").value as? Number)?.toInt() ?: 0
                        videoCount = (c.child("videoCount").value as? Number)?.toInt() ?: 0
                        audioCount = (c.child("audioCount").value as? Number)?.toInt() ?: 0
                        imageMime = c.child("imageMime").value?.toString().orEmpty()
                        videoMime = c.child("videoMime").value?.toString().orEmpty()
                        audioMime = c.child("audioMime").value?.toString().orEmpty()
                        ownedExpiry = expiry
                    }
                    fresh.add(item)
                }
                // The list is replaced only when the read succeeds; otherwise mineItems keeps its
                // previous contents.
                mineItems.clear()
                mineItems.addAll(fresh)
                // Sorted by expiry descending, so the pass that runs longest comes first.
                mineItems.sortByDescending { it.ownedExpiry }
                selectTab(currentTab)
            }
    }

    private fun attachCoinsListener(uid: String) {
        coinListener = RvDatabase.getInstance().getReference("users").child(uid).child("coins")
            .addValueEventListener(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    // A missing or non-numeric balance shows as 0.
                    coins = (snapshot.value as? Number)?.toLong() ?: 0L
                    // Locale.US grouping, e.g. 1234567 becomes "1,234,567".
                    tvCoins.text = "🪙 " + String.format(Locale.US, "%,d", coins)
                }
                override fun onCancelled(e: DatabaseError) {}
            })
    }

    // ----------------------------------------------------- شراء (users/{uid}/coins → grant)
    private fun confirmBuy(item: AdMarketItem) {
        // Compares against the cached balance: coins 40 and price 50 gives the toast and no
        // dialog; equal amounts open the dialog.
        if (coins < item.price) {
            Toast.makeText(this, L10n.t("ما يكفيك كوينز 🪙"), Toast.LENGTH_SHORT).show()
            return
        }
        // The item text in the message is built directly rather than through L10n, and a blank
        // title is replaced by a fixed fallback.
        AlertDialog.Builder(this)
            .setTitle(L10n.t("شراء دخولية 🛍️"))
            .setMessage(
                (item.title.ifBlank { "دخولية" }) + " ${item.mediaEmoji}\n" +
                    "السعر: 🪙 " + String.format(Locale.US, "%,d", item.price) + "\n" +
                    "الصلاحية: سنة كاملة (365 يوم)"
            )
            .setNegativeButton(L10n.t("إلغاء"), null)
            .setPositiveButton(L10n.t("اشتري")) { _, _ -> purchase(item) }
            .show()
    }

    private fun purchase(item: AdMarketItem) {
        // The return leaves purchase itself when there is no uid.
        val uid = myUid.ifEmpty { return }
        RvDatabase.getInstance().getReference("users").child(uid).child("coins")
            .runTransaction(object : Transaction.Handler {
                // The balance is read again from the stored value, since the cached coins may be
                // out of date; the transaction aborts when the balance is below the price, so this
                // path never takes the balance below zero.
                override fun doTransaction(currentData: MutableData): Transaction.Result {
                    val current = (currentData.value as? Number)?.toLong() ?: 0L
                    if (current < item.price) return Transaction.abort()
                    currentData.value = current - item.price
                    return Transaction.success(currentData)
                }
                override fun onComplete(error: DatabaseError?, committed: Boolean, snapshot: DataSnapshot?) {
                    // An abort and an error both end here and show the same not-enough-coins
                    // toast.
                    if (!committed) {
                        Toast.makeText(this@AdsMarketActivity, L10n.t("ما يكفيك كوينز 🪙"), Toast.LENGTH_SHORT).show()
                        return
                    }
                    // The pass is granted only after the coins have been deducted.
                    grant(item, uid)
                }
            })
    }

    private fun grant(item: AdMarketItem, uid: String) {
        // This is the same users/{uid}/ownedAds/{adId} expiry that the owned listener reads, so
        // writing it also refreshes the mine tab.
        val ownedRef = RvDatabase.getInstance().getReference("users").child(uid).child("ownedAds").child(item.id)
        // The coins are already taken: a pass that cannot be granted gives them back.
        val refund = { _: Exception ->
            RvDatabase.getInstance().getReference("users").child(uid).child("coins").setValue(ServerValue.increment(item.price))
            Toast.makeText(this, L10n.t("فشل التفعيل"), Toast.LENGTH_SHORT).show()
        }
        // The refund callback is attached to the read and to the write of ownedRef only; it adds
        // item.price back with ServerValue.increment and shows a failure toast.
        ownedRef.get().addOnSuccessListener { snap ->
            val now = System.currentTimeMillis()
            val currentExpiry = (snap.value as? Number)?.toLong() ?: 0L
            // تمديد سنة من الانتهاء الحالي إن كان لا يزال ساريًا
            val newExpiry = (if (currentExpiry > now) currentExpiry else now) + 365L * 24L * 60L * 60L * 1000L
            ownedRef.setValue(newExpiry).addOnSuccessListener {
                val uRef = RvDatabase.getInstance().getReference("users").child(uid)
                // The new expiry is mirrored under store/entry/{adId} before activateOnly is
                // called with the "entry" kind.
                uRef.child("store").child("entry").child(item.id).setValue(newExpiry)
                    .addOnSuccessListener {
                        // The callback's ok chooses between the win sound with the success toast
                        // and the failure toast.
                        StoreRepository.activateOnly(uRef, "entry", item.id, newExpiry) { ok ->
                            if (ok) {
                                GameSoundManager.win()
                                Toast.makeText(this, L10n.t("تم شراء الدخولية ومفعّلة ✔"), Toast.LENGTH_SHORT).show()
                            } else {
                                Toast.makeText(this, L10n.t("فشل التفعيل"), Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
            }.addOnFailureListener(refund)
        }.addOnFailureListener(refund)
    }

    private fun openMedia(item: AdMarketItem) {
        val intent = Intent(this, MediaViewerActivity::class.java).apply {
            putExtra("adId", item.id)
            putExtra("title", item.title)
            // Each media slot prefers its URL and falls back to the inline data string when the
            // URL is blank.
            putExtra("image", item.imageUrl.ifBlank { item.imageData })
            putExtra("video", item.videoUrl.ifBlank { item.videoData })
            putExtra("audio", item.audioUrl.ifBlank { item.audioData })
            putExtra("imageCount", item.imageCount)
            putExtra("videoCount", item.videoCount)
            putExtra("audioCount", item.audioCount)
            putExtra("imageMime", item.imageMime)
            putExtra("videoMime", item.videoMime)
            putExtra("audioMime", item.audioMime)
        }
        startActivity(intent)
    }

    /**
     * Uses the same paths as the attach calls, with myUid read again here, so each listener is
     * removed from the reference it was added to.
     */
    override fun onDestroy() {
        super.onDestroy()
        val db = RvDatabase.getInstance()
        adsListener?.let { db.getReference("ads").removeEventListener(it) }
        val uid = myUid
        if (uid.isNotEmpty()) {
            val u = db.getReference("users").child(uid)
            ownedListener?.let { u.child("ownedAds").removeEventListener(it) }
            coinListener?.let { u.child("coins").removeEventListener(it) }
        }
    }
}
