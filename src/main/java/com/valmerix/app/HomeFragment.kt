/*
 * Shows a home screen with two live lists: a horizontal strip of news banners and up to 20
 * trending rooms. Both are filled by listeners on the "homeBanners" and "rooms" database paths,
 * which are attached in onStart and removed in onStop. Room snapshots are not drawn at once. Each
 * one is parked in pendingTrending, and a single delayed runnable on the main looper later swaps
 * the latest one into the adapter list. After each such render, owner UIDs are replaced by display
 * IDs taken from a per-UID cache or fetched together in one batch read.
 */
package com.valmerix.app

import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.valmerix.rvdb.DataSnapshot
import com.valmerix.rvdb.DatabaseError
import com.valmerix.rvdb.RvDatabase
import com.valmerix.rvdb.ValueEventListener

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class HomeFragment : Fragment() {

    private lateinit var bannerRecycler: RecyclerView
    private lateinit var bannersAdapter: BannersAdapter
    /**
     * This is the instance passed to BannersAdapter in onCreateView; loadBanners clears and
     * refills it in place and never reassigns it.
     */
    private val banners = ArrayList<HomeBanner>()

    private lateinit var trendingRecycler: RecyclerView
    private lateinit var trendingAdapter: TrendingAdapter
    /**
     * This is the instance passed to TrendingAdapter; an entry's owner holds a UID until
     * resolveOwnerNames swaps in a display ID.
     */
    private val trending = ArrayList<TrendingRoom>()

    // نخزن رقم عرض المالك لمرة واحدة لكل UID لتخفيف القراءات
    private val ownerNameCache = HashMap<String, String>()

    // ✅ Debounce لتجميع تحديثات الرومات قبل الرسم
    private val uiHandler = Handler(Looper.getMainLooper())
    /**
     * True from the moment trendingRenderRunnable is posted until it runs, so
     * scheduleTrendingRender never queues a second copy.
     */
    private var trendingRenderPosted = false

    /**
     * Kept so that onStop, or a repeated loadBanners, can detach exactly the listener that was
     * added.
     */
    private var bannerListener: ValueEventListener? = null
    private var roomListener: ValueEventListener? = null

    companion object {
        init {
            // The companion is initialised when the class loads, so these pairs are registered
            // before onCreateView passes the same Arabic keys to L10n.t.
            L10n.register(
                mapOf(
                    // عناوين
                    "الرئيسية" to "Home",

                    "📢 بنرات آخر الأخبار" to "📢 News Banners",
                    "🔥 ترندات الرومات" to "🔥 Trending Rooms",
                )
            )
        }
    }

    // تحديث الترندات بعد فترة لتقليل الرسم المتكرر
    private val trendingRenderRunnable = Runnable {
        // Cleared first so that a snapshot arriving after this point can schedule a fresh render.
        trendingRenderPosted = false

        // نسحب آخر نسخة جاهزة
        val updated = pendingTrending
        // Taking and nulling pendingTrending applies each stored snapshot at most once; when
        // several snapshots arrive within the delay, only the last one is drawn.
        pendingTrending = null

        if (updated != null) {
            // An empty snapshot leaves the rooms already shown in place instead of blanking the
            // list; owner names are still resolved below either way.
            if (updated.isNotEmpty()) {
                trending.clear()
                trending.addAll(updated)
                trendingAdapter.applyUpdate(trending)
            }
        }

        // الآن نحل أسماء الملاك مرة واحدة (دفعيًا)
        resolveOwnerNames()
    }

    // حاوية مؤقتة للترندات حتى تُرسم
    private var pendingTrending: ArrayList<TrendingRoom>? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val v = inflater.inflate(R.layout.fragment_home, container, false)
        v.findViewById<TextView>(R.id.txtHomeTitle).text = L10n.t("الرئيسية")
        v.findViewById<TextView>(R.id.txtSectionBanners).text = L10n.t("📢 بنرات آخر الأخبار")
        v.findViewById<TextView>(R.id.txtSectionTrending).text = L10n.t("🔥 ترندات الرومات")

        // بنرات
        bannerRecycler = v.findViewById(R.id.bannerRecycler)
        bannerRecycler.layoutManager = LinearLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false)
        bannersAdapter = BannersAdapter(banners) { b ->
            showBannerPreview(b)
        }

        bannerRecycler.adapter = bannersAdapter

        // ترندات
        trendingRecycler = v.findViewById(R.id.trendingRecycler)
        trendingRecycler.layoutManager = LinearLayoutManager(requireContext())
        // Lets the enclosing scroll container drive the scrolling of this vertical list.
        trendingRecycler.isNestedScrollingEnabled = false
        trendingAdapter = TrendingAdapter(trending) { r ->
            RoomManager.openRoom(requireContext(), r.roomId)
        }
        trendingRecycler.adapter = trendingAdapter

        return v
    }

    override fun onStart() {
        super.onStart()
        // Because the listeners are re-attached on every start and detached in onStop, updates
        // only arrive while the fragment is started.
        loadBanners()
        loadTrending()
    }

    override fun onStop() {
        super.onStop()
        // Each listener is removed from the same path it was added to, then nulled so the next
        // load does not try to remove it again.
        RvDatabase.getInstance().getReference("homeBanners").let { if (bannerListener != null) it.removeEventListener(bannerListener!!) }
        bannerListener = null

        RvDatabase.getInstance().getReference("rooms").let { if (roomListener != null) it.removeEventListener(roomListener!!) }
        roomListener = null
    }

    // ========================= بنرات =========================
    private fun loadBanners() {
        val ref = RvDatabase.getInstance().getReference("homeBanners")
        // Any earlier listener is detached first, so a second call never leaves two listeners on
        // the path.
        bannerListener?.let { cb -> ref.removeEventListener(cb) }

        bannerListener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                val tmp = ArrayList<HomeBanner>()
                for (c in snapshot.children) {
                    val id = c.key ?: ""
                    val title = c.child("title").value?.toString() ?: ""
                    val imageUrl = c.child("imageUrl").value?.toString() ?: ""
                    val imageData = c.child("imageData").value?.toString() ?: ""
                    val linkType = c.child("linkType").value?.toString() ?: ""
                    val linkValue = c.child("linkValue").value?.toString() ?: ""
                    // A missing or non-numeric "at" becomes 0, which sends that banner to the end
                    // of the newest-first order below.
                    val at = (c.child("at").value as? Number)?.toLong() ?: 0L
                    tmp.add(HomeBanner(id, title, imageUrl, imageData, linkType, linkValue, at))
                }
                // Newest first: "at" values 5, 0 and 9 end up ordered 9, 5, 0.
                if (tmp.size > 1) tmp.sortByDescending { it.at }
                banners.clear()
                banners.addAll(tmp)
                bannersAdapter.updateData(banners)
                // The strip is hidden whenever the path has no children.
                bannerRecycler.visibility = if (tmp.isEmpty()) View.GONE else View.VISIBLE
            }

            override fun onCancelled(error: DatabaseError) {}
        }
        ref.addValueEventListener(bannerListener!!)
    }

    // ========================= ترندات الرومات =========================
    private fun loadTrending() {
        val ref = RvDatabase.getInstance().getReference("rooms")
        roomListener?.let { cb -> ref.removeEventListener(cb) }

        roomListener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                val list = ArrayList<TrendingRoom>()
                for (c in snapshot.children) {
                    // Falls back to a roomId child; a child with neither a key nor a roomId is
                    // skipped.
                    val id = (c.key
                        ?: c.child("roomId").value?.toString()
                        ?: continue)
                    val title = c.child("title").value?.toString() ?: ""
                    val owner = c.child("owner").value?.toString() ?: ""
                    // Rooms lacking a title or an owner are dropped entirely, not shown with
                    // blanks.
                    if (title.isBlank() || owner.isBlank()) continue

                    val s = c.child("stats")
                    val support = (s.child("support").value as? Number)?.toLong() ?: 0L
                    // A numeric stats/gifts value wins; otherwise the number of children under
                    // gifts is used, so three entries there count as 3.
                    val gifts = (s.child("gifts").value as? Number)?.toLong() ?: c.child("gifts").childrenCount
                    val users = (c.child("currentUsers").value as? Number)?.toInt() ?: 0

                    // Parsed from the string form, so 4 and "4" both give 4, while a missing
                    // value, text, or 4.0 gives 1.
                    val level = c.child("level").value?.toString()?.toIntOrNull() ?: 1
                    val image = c.child("image").value?.toString() ?: ""

                    list.add(
                        TrendingRoom(
                            roomId = id,
                            title = title,
                            owner = owner,
                            level = level,
                            image = image,
                            users = users,
                            gifts = gifts,
                            support = support
                        )
                    )
                }

                // Sorted by score with the highest first; only the first 20 are kept for the
                // pending render.
                if (list.size > 1) list.sortByDescending { it.score }
                // نحفظ التحديث ونأجل الرسم
                pendingTrending = ArrayList(list.take(20))
                scheduleTrendingRender()
            }

            override fun onCancelled(error: DatabaseError) {}
        }
        ref.addValueEventListener(roomListener!!)
    }

    /**
     * Snapshots at 0, 100 and 200 ms produce a single render at about 250 ms, and that render uses
     * the 200 ms snapshot.
     */
    private fun scheduleTrendingRender() {
        if (trendingRenderPosted) return
        trendingRenderPosted = true
        uiHandler.postDelayed(trendingRenderRunnable, 250)
    }

    /**
     * Works in two passes: first it rewrites entries from ownerNameCache without any reads, then
     * it fetches every UID not yet cached in one batch request.
     */
    private fun resolveOwnerNames() {
        // إن لم يكن هناك عناصر
        if (trending.isEmpty()) return

        // أعِد الربط على العناصر التي أُغلقت عليها الأسماء دفعة واحدة
        var changed = false
        for (i in trending.indices) {
            val uid = trending[i].owner
            if (uid.isNotEmpty()) {
                val name = ownerNameCache[uid]
                // A cached value equal to the UID marks a lookup that found no name, so it is
                // skipped here.
                if (!name.isNullOrEmpty() && name != uid) {
                    if (trending[i].owner != name) {
                        trending[i] = trending[i].copy(owner = name)
                        changed = true
                    }
                }
            }
        }
        if (changed) trendingAdapter.applyUpdate(trending)

        // ثم نطلب الأسماء غير المخزنة دفعة واحدة
        val neededByUid = LinkedHashMap<String, ArrayList<Int>>()
        for (i in trending.indices) {
            val uid = trending[i].owner
            if (uid.isEmpty()) continue
            if (ownerNameCache.containsKey(uid)) continue
            neededByUid.getOrPut(uid) { arrayListOf() }.add(i)
        }
        if (neededByUid.isEmpty()) return

        val db = RvDatabase.getInstance()
        val users = db.getReference("users")
        val paths = neededByUid.keys.map { uid -> "users/$uid/displayId" }

        // All paths go out in one batchGet, and the result is looked up by the same path strings.
        // On failure or a null result nothing is cached, so the next render asks again.
        users.batchGet(paths)
            .addOnCompleteListener { t ->
                if (!t.isSuccessful) return@addOnCompleteListener
                val res = t.result ?: return@addOnCompleteListener
                var any = false
                for ((uid, indices) in neededByUid) {
                    val key = "users/$uid/displayId"
                    val nameSnap = res[key]
                    val nm = nameSnap?.value?.toString()
                    if (!nm.isNullOrEmpty()) {
                        ownerNameCache[uid] = nm
                        for (idx in indices) {
                            // القائمة قد تكون قد تغيّرت أثناء الطلب
                            if (idx < trending.size && trending[idx].owner == uid) {
                                trending[idx] = trending[idx].copy(owner = nm)
                                any = true
                            }
                        }
                    } else {
                        // Caching the UID itself stops repeat reads for users without a displayId,
                        // and the first pass ignores such entries.
                        ownerNameCache[uid] = uid
                    }
                }
                if (any) trendingAdapter.applyUpdate(trending)
            }
    }

    // ========================= نافذة معاينة البنر =========================
    private fun showBannerPreview(b: HomeBanner) {
        val v = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_banner_preview, null)
        val img = v.findViewById<ImageView>(R.id.imgBannerPreview)
        val tvTitle = v.findViewById<TextView>(R.id.tvBannerPreviewTitle)
        val tvInfo = v.findViewById<TextView>(R.id.tvBannerPreviewInfo)
        val btnClose = v.findViewById<ImageButton>(R.id.btnCloseBanner)

        // A blank title falls back to the 📢 placeholder.
        tvTitle.text = b.title.ifBlank { "📢" }
        val info = buildString {
            // The info line may hold a room link, a date, or both; when both are present they are
            // joined by a bullet separator, and with neither the view is hidden.
            if (b.linkType == "room" && b.linkValue.isNotBlank())
                append("🔗 مرتبط بروم: ${b.linkValue}")
            if (b.at > 0L) {
                val date = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(b.at))
                if (isNotEmpty()) append("  •  ")
                append("📅 $date")
            }
        }
        tvInfo.text = if (info.isNotEmpty()) " $info " else ""
        tvInfo.visibility = if (info.isNotEmpty()) View.VISIBLE else View.GONE

        // imageUrl takes priority over imageData; with neither, the image view keeps what the
        // layout inflated.
        when {
            b.imageUrl.isNotEmpty() -> Glide.with(this).load(b.imageUrl).into(img)
            b.imageData.isNotEmpty() -> decodeDataImage(b.imageData)?.let { img.setImageBitmap(it) }
        }

        // Clips the image to the view's outline; any exception thrown while setting it is caught
        // and ignored.
        try { img.clipToOutline = true } catch (_: Exception) {}

        val dlg = Dialog(requireContext())
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dlg.setContentView(v)
        dlg.setCanceledOnTouchOutside(true)
        dlg.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val dm = resources.displayMetrics
        // Uses 90% of the screen width, so a 1080-px-wide display gives a 972-px dialog, with
        // height wrapping the content.
        dlg.window?.setLayout((dm.widthPixels * 0.90f).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
        btnClose.setOnClickListener { dlg.dismiss() }
        dlg.show()
    }

    /**
     * Drops everything up to the first comma, such as a data-URI header, and decodes the rest as
     * Base64. Bad Base64 makes this return null, and bytes that BitmapFactory cannot decode also
     * yield null.
     */
    private fun decodeDataImage(data: String): Bitmap? {
        return try {
            val base64 = data.indexOf(",").let { if (it >= 0) data.substring(it + 1) else data }
            val bytes = Base64.decode(base64, Base64.DEFAULT)
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        } catch (_: Exception) { null }
    }
}
