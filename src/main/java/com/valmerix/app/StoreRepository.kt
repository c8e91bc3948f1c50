/*
 * Holds the store catalog: fixed built-in items, admin-made items kept in in-memory caches keyed
 * by id, and helpers that turn a user's active-item data into display values. The loader functions
 * start database reads for frames, entries, bubbles, VIP levels and special ids, and the snapshot
 * parsers build the DynamicFrame, DynamicEntry and DynamicItem values those caches hold. itemsFor
 * and itemById merge the caches with the fixed lists into StoreItem values, so they only show
 * admin items once the matching load has run. Each ensure function sets its flag before starting
 * its read, so repeated calls start at most one read until the flag is cleared, while the refresh
 * functions read again regardless of the flag. Active items are stored as category -> id -> expiry
 * millis; readActive and readActiveAll turn these into maps that the label, emoji and showcase
 * helpers resolve through itemById.
 */
package com.valmerix.app

import com.valmerix.rvdb.DataSnapshot
import com.valmerix.rvdb.DatabaseReference
import com.valmerix.rvdb.ValueEventListener

/**
 * A Kotlin object, so every caches, load flag and list below is a single instance shared by all
 * callers in the process.
 */
object StoreRepository {

    /**
     * key is the value stored as StoreItem.category and matched by itemsFor; label is the display
     * text.
     */
    data class Category(val key: String, val label: String)
    /**
     * ms is a duration in milliseconds, and priceFor and durationLabel match it by exact equality.
     */
    data class Duration(val key: String, val label: String, val ms: Long)

    /**
     * 7 days in milliseconds is 604,800,000. The 7L makes the whole product Long.
     */
    private val week: Long = 7L * 24 * 60 * 60 * 1000
    /**
     * 30 days is 2,592,000,000 ms, which is above Int.MAX_VALUE (2,147,483,647), so the product
     * overflows unless the 30L literal makes it Long.
     */
    private val month: Long = 30L * 24 * 60 * 60 * 1000

    /**
     * The keys here are the category strings that itemsFor switches on. specialId and
     * roomSpecialId have no entries in items, so those tabs only show admin-made entries.
     */
    val categories = listOf(
        Category("frames", "إطارات"),
        Category("entry", "دخوليات"),
        Category("bubbles", "فقاعات"),
        Category("vip", "VIP"),
        Category("specialId", "أيدي مميزة"),
        Category("roomSpecialId", "أيدي الرومات"),
        Category("cp", "سي بي")
    )

    /**
     * The order matters: priceFor treats durations[1] as the month duration.
     */
    val durations = listOf(
        Duration("week", "أسبوع", week),
        Duration("month", "شهر", month)
    )

    /**
     * Looks up the label by exact millis match. Any other value, such as a 3-day duration, gives
     * an empty string.
     */
    fun durationLabel(ms: Long): String =
        durations.firstOrNull { it.ms == ms }?.label ?: ""

    /**
     * Only the exact month value selects monthPrice, and every other ms, including unknown ones,
     * gets weekPrice. For example, frame_blue costs 50000 for 2,592,000,000 ms and 20000 for
     * anything else.
     */
    fun priceFor(item: StoreItem, ms: Long): Long =
        if (ms == durations[1].ms) item.monthPrice else item.weekPrice

    // العناصر المدمجة في المتجر.
    val items = listOf(
        StoreItem("frame_blue", "frames", "الإطار الأزرق", "🔷", 20000L, 50000L),
        StoreItem("frame_red", "frames", "الإطار الناري", "🔥", 25000L, 60000L),
        StoreItem("frame_gold", "frames", "الإطار الذهبي العريض", "🪙", 30000L, 75000L),
        StoreItem("frame_wings", "frames", "الإطار المجنّح", "🪽", 38000L, 90000L),
        StoreItem("frame_diamond", "frames", "الإطار الماسي", "💠", 45000L, 110000L),
        StoreItem("frame_neon", "frames", "الإطار النيوني", "⚡", 60000L, 150000L),
        StoreItem("frame_royal", "frames", "الإطار المتوّج الملكي", "👑", 90000L, 220000L),

        StoreItem("entry_rocket", "entry", "دخول صاروخ", "🚀", 35000L, 85000L),
        StoreItem("entry_fire", "entry", "دخول ناري", "🔥", 45000L, 110000L),
        StoreItem("entry_stars", "entry", "دخول النجوم", "✨", 55000L, 130000L),
        StoreItem("entry_rainbow", "entry", "دخول قوس قزح", "🌈", 70000L, 170000L),
        StoreItem("entry_lightning", "entry", "دخول البرق", "⚡", 85000L, 210000L),
        StoreItem("entry_dragon", "entry", "دخول التنين", "🐉", 120000L, 290000L),

        StoreItem("bubble_classic", "bubbles", "الفقاعة الكلاسيكية", "💬", 20000L, 50000L, color = 0xFF0288D1.toInt()),
        StoreItem("bubble_soap", "bubbles", "فقاعة الصابون", "🫧", 25000L, 55000L, color = 0xFF38A3E8.toInt()),
        StoreItem("bubble_thought", "bubbles", "فقاعة التفكير", "💭", 30000L, 70000L, color = 0xFF546E7A.toInt()),
        StoreItem("bubble_shout", "bubbles", "فقاعة الصراخ", "🗯️", 40000L, 95000L, color = 0xFFF57C00.toInt()),
        StoreItem("bubble_love", "bubbles", "فقاعة الحب", "💗", 50000L, 120000L, color = 0xFFD50000.toInt()),
        StoreItem("bubble_iridescent", "bubbles", "الفقاعة المتقزحة", "🌈", 75000L, 180000L, color = 0xFFE53935.toInt()),

        StoreItem("vip_1", "vip", "VIP 1", "🏆", 45000L, 110000L, level = 1),
        StoreItem("vip_2", "vip", "VIP 2", "🏆", 75000L, 180000L, level = 2),
        StoreItem("vip_3", "vip", "VIP 3", "🏆", 120000L, 290000L, level = 3),
        StoreItem("vip_4", "vip", "VIP 4", "🏆", 190000L, 460000L, level = 4),
        StoreItem("vip_5", "vip", "VIP 5", "🏆", 300000L, 720000L, level = 5),
        StoreItem("vip_6", "vip", "VIP 6", "🏆", 450000L, 1100000L, level = 6),

        StoreItem("cp_love", "cp", "سي بي حب (شب + بنت)", "💕", 80000L, 80000L),
        StoreItem("cp_friend", "cp", "سي بي صداقة (أي اثنين)", "🤝", 80000L, 80000L)
    )

    // VIP 7/8/9/10 تُمنح من الإدارة فقط — لا تُباع من المتجر (بدون سعر).
    val vipAdminOnly = listOf(
        StoreItem("vip_7", "vip", "VIP 7", "👑", 0L, 0L, level = 7),
        StoreItem("vip_8", "vip", "VIP 8", "👑", 0L, 0L, level = 8),
        StoreItem("vip_9", "vip", "VIP 9", "👑", 0L, 0L, level = 9),
        StoreItem("vip_10", "vip", "VIP 10", "👑", 0L, 0L, level = 10)
    )

    // ========= إدارة الإطارات الديناميكية (داخل لوحة الإدارة) =========
    data class Decor(val emoji: String, val x: Float, val y: Float, val size: Float, val color: Int = 0xFFFFFFFF.toInt())
    /**
     * Built-in styles use ring thickness fractions between 0.07 and 0.09. frame_wings sets color 0
     * and thickness 0, so it has only decor.
     */
    data class FrameStyle(val ringColor: Int, val ringThick: Float, val doubleRing: Boolean = false, val decor: List<Decor> = emptyList())

    // إطار ديناميكي = كل الخصائص التصميمية + حالة البيع، في مسار واحد.
    data class DynamicFrame(
        val id: String,
        val name: String,
        val emoji: String,      // أيقونة المتجر
        val ringColor: Int,
        val ringThick: Float,
        val doubleRing: Boolean,
        val motion: String,
        val extraRings: List<Int>,
        val wings: Boolean,
        val shape: String,
        val style: String,
        val glow: Boolean,
        val glowColor: Int,
        val wingStyle: String,
        val sizeScale: Float,
        val shapeSize: String,
        val decor: List<Decor>,
        val countryFlag: String,
        val countryName: String,
        val flagPos: String,
        val price: Long,
        val priceWeek: Long,
        val priceMonth: Long,
        val published: Boolean,
        val givenTo: String,
        val updatedAt: Long
    )

    // الكاش عالمي: يُحمَّل مرة واحدة ويُقرأ من كل البروفايلات.
    internal val frameCache = HashMap<String, DynamicFrame>()

    /**
     * Returns the items to show in one store tab. Each category has its own rule for how built-in
     * items and cache entries combine, so the result depends on which caches have been loaded.
     */
    fun itemsFor(category: String): List<StoreItem> {
        // إطارات المتجر: المعرّفات الثابتة (مدمجة) + الإطارات الديناميكية المنشورة (من لوحة الإدارة).
        if (category == "specialId") {
            // items has no specialId entries, so this filter is empty and the tab shows only
            // enabled entries from specialCache.
            return mergedItems(items.filter { it.category == "specialId" }, specialCache)
        }
        // The tab is empty until roomSpecialCache is filled.
        if (category == "roomSpecialId") {
            // أيدي مميز لصفحة الروم — لا عناصر مدمجة؛ يبقى فارغاً حتى تُنشأ من الإدارة.
            return mergedItems(emptyList(), roomSpecialCache)
        }
        // Frames skip mergedItems, so a frameCache entry can never replace or hide a built-in
        // frame; it is only appended after them.
        if (category == "frames") {
            // نعرض فقط ما نُشر — الرؤية عبر «منشور» لا عبر «مفعّل».
            val fixed = items.filter { it.category == "frames" }
            // Unpublished frames are left out here, though itemById still resolves them by id.
            val dyn = frameCache.values.filter { it.published }.map { dynFrameItem(it) }
            // Built-in frames come first in list order, then the dynamic ones in HashMap iteration
            // order, which is unspecified.
            return fixed + dyn
        }
        if (category == "vip") {
            return mergedItems(items.filter { it.category == "vip" }, vipCache)
        }
        if (category == "entry") {
            // الدخوليات الديناميكية: نعرض المنشور مع سعر > 0 فقط.
            val fixed = items.filter { it.category == "entry" }
            // The check uses the base price, not priceWeek. An entry with price 0 and priceWeek
            // 5000 stays hidden.
            val dyn = adCache.values.filter { it.published && it.price > 0 }.map { dynEntryItem(it) }
            return fixed + dyn
        }
        // Bubbles and VIP use the same merge, so admins can rename, reprice or hide built-in ones
        // by reusing their ids.
        if (category == "bubbles") {
            return mergedItems(items.filter { it.category == "bubbles" }, bubbleCache)
        }
        // The cp category and any unknown key reach this line. An unknown key matches nothing and
        // gives an empty list.
        return items.filter { it.category == category }
    }

    // دمج العناصر المدمجة مع ما أضافته الإدارة:
    // العنصر الموافق لمعرّفه يُستبدل بالبيانات الديناميكية (الاسم/الأيقونة/اللون/السعر)،
    // والمعطّل يُخفى. أي مُعرّف جديد غير مدمج يُضاف للعرض تلقائياً.
    private fun mergedItems(builtin: List<StoreItem>, cache: Map<String, DynamicItem>): List<StoreItem> {
        // The output keeps the built-in order first, then appends new admin ids in the map's
        // iteration order.
        val out = ArrayList<StoreItem>()
        for (b in builtin) {
            val d = cache[b.id]
            when {
                // A disabled override removes the built-in item entirely instead of falling back
                // to it.
                d != null && !d.enabled -> Unit   // معطّل من الإدارة → مخفي
                // The override takes the built-in's category, not the one stored on the
                // DynamicItem.
                d != null -> out.add(dynItem(d, b.category))
                else -> out.add(b)
            }
        }
        // Second pass: enabled cache entries whose ids are not built-in are added under their own
        // stored category.
        for ((id, d) in cache) {
            if (!d.enabled) continue
            if (builtin.any { it.id == id }) continue
            out.add(dynItem(d, d.category))
        }
        return out
    }

    // إيجاد أي عنصر بمعرّفه (ثابت أو ديناميكي أو VIP إداري).
    fun itemById(id: String?): StoreItem? {
        // Null, empty or whitespace-only ids give null before any lookup.
        if (id.isNullOrBlank()) return null
        // الفقاعة/VIP المُدارة ديناميكياً أولاً (لتطبيق تعديلات الإدارة وإخفاء المعطّل)
        bubbleCache[id]?.let { return if (it.enabled) dynItem(it, "bubbles") else null }
        vipCache[id]?.let { return if (it.enabled) dynItem(it, "vip") else null }
        // Admin-only VIP 7 to 10 are reached only if no cache and no regular item has the id.
        items.firstOrNull { it.id == id }?.let { return it }
        vipAdminOnly.firstOrNull { it.id == id }?.let { return it }
        // أيدي مميز من إعداد الإدارة.
        specialCache[id]?.let { return dynItem(it, "specialId") }
        // أيدي مميز للروم.
        roomSpecialCache[id]?.let { return dynItem(it, "roomSpecialId") }
        // إطار ديناميكي (لوحة الإدارة)
        frameCache[id]?.let { return dynFrameItem(it) }
        // دخولية ديناميكية (لوحة الإدارة)
        adCache[id]?.let { return dynEntryItem(it) }
        // Ids found in no list and no cache give null, and callers such as entryLabel and
        // profileShowcase then skip that id.
        return null
    }

    // تحميل الإطارات الديناميكية مرة واحدة (عند فتح المتجر). onLoaded لإعادة رسم الشبكة بعد الجلب.
    fun ensureFramesLoaded(framesRef: DatabaseReference, onLoaded: () -> Unit = EmptyFramesCallback) {
        // The flag is set before the request returns. A cancelled read resets it, so a later call
        // retries, and onLoaded is not called on cancel.
        if (framesLoaded) return
        // Setting the flag before the request stops a second call made while the read is pending
        // from starting another read.
        framesLoaded = true
        framesRef.addListenerForSingleValueEvent(FramesLoadedListener(onLoaded))
    }

    /**
     * Internal, not private, so code elsewhere in the package can reset it.
     */
    internal var framesLoaded = false

    // بناء إطار ديناميكي كامل (تصميم + نشر) من خصائص الإدارة.
    internal fun dynamicFrame(id: String, s: DataSnapshot): DynamicFrame {
        // A missing or blank name becomes the fixed default name.
        val name = s.child("name").value?.toString()?.takeIf { it.isNotBlank() } ?: "إطار"
        // Numbers from the snapshot are narrowed through Long to Int, which keeps the low 32 bits.
        // A stored 4294967295 becomes -1, which is 0xFFFFFFFF as an ARGB color.
        val ringColor = (s.child("ringColor").value as? Number)?.toLong()?.toInt() ?: 0xFF3B82F6.toInt()
        // This raw value is clamped further down before it is stored.
        val ringThick = (s.child("ringThick").value as? Number)?.toFloat() ?: 0.08f
        val doubleRing = s.child("doubleRing").value as? Boolean ?: false
        val motion = s.child("motion").value?.toString() ?: "spin"
        val extra = ArrayList<Int>()
        // Ring entries without a numeric color are skipped, not replaced with a default.
        for (c in s.child("extraRings").children) {
            val col = (c.child("color").value as? Number)?.toLong()?.toInt() ?: continue
            extra.add(col)
        }
        val wings = s.child("wings").value as? Boolean ?: false
        val shape = s.child("shape").value?.toString() ?: "none"
        val style = s.child("style").value?.toString() ?: "solid"
        val glow = s.child("glow").value as? Boolean ?: false
        val glowColor = (s.child("glowColor").value as? Number)?.toLong()?.toInt() ?: 0
        val wingStyle = s.child("wingStyle").value?.toString() ?: "none"
        val sizeScale = (s.child("sizeScale").value as? Number)?.toFloat() ?: 1f
        val decor = ArrayList<Decor>()
        // Decor entries without an emoji are dropped. Missing offsets become 0 and a missing size
        // becomes 0.2.
        for (c in s.child("decor").children) {
            val em = c.child("emoji").value?.toString() ?: continue
            val dx = (c.child("x").value as? Number)?.toFloat() ?: 0f
            val dy = (c.child("y").value as? Number)?.toFloat() ?: 0f
            val sz = (c.child("size").value as? Number)?.toFloat() ?: 0.2f
            val col = (c.child("color").value as? Number)?.toLong()?.toInt() ?: 0xFFFFFFFF.toInt()
            decor.add(Decor(em, dx, dy, sz, col))
        }
        // The store icon comes from countryFlag, not from an emoji field. A blank or missing flag
        // gives the default frame icon.
        val emoji = s.child("countryFlag").value?.toString()?.takeIf { it.isNotBlank() } ?: "🖼️"
        // Worked example: a stored 0.2 becomes 0.16, 0.01 becomes 0.03, and the default 0.08 is
        // unchanged.
        val clampedRingThick = ringThick.coerceIn(0.03f, 0.16f)
        val shapeSize = s.child("shapeSize").value?.toString()?.takeIf { it.isNotBlank() } ?: "big"
        // Unlike emoji above, this keeps the raw value, which may be empty.
        val countryFlag = s.child("countryFlag").value?.toString() ?: ""
        val countryName = s.child("countryName").value?.toString() ?: ""
        val flagPos = s.child("flagPos").value?.toString() ?: "top"
        val price = (s.child("price").value as? Number)?.toLong() ?: 0L
        // The week and month prices each fall back to the base price. With price 1000 and only
        // priceMonth 3000, the week price is 1000 and the month price is 3000.
        val wk = (s.child("priceWeek").value as? Number)?.toLong() ?: price
        val mo = (s.child("priceMonth").value as? Number)?.toLong() ?: price
        // Only a real Boolean counts. A string "true" fails the cast and the frame reads as
        // unpublished.
        val published = s.child("published").value as? Boolean ?: false
        val givenTo = s.child("givenTo").value?.toString() ?: ""
        val updatedAt = (s.child("updatedAt").value as? Number)?.toLong() ?: 0L
        return DynamicFrame(id, name, emoji, ringColor, clampedRingThick, doubleRing, motion, extra, wings, shape, style, glow,
            glowColor, wingStyle, sizeScale, shapeSize, decor, countryFlag, countryName, flagPos, price, wk, mo, published, givenTo, updatedAt)
    }

    // إطار ديناميكي بمعرّفه (للمعاينة/التجميع).
    fun dynamicFrame(id: String?): DynamicFrame? =
        if (id == null) null else synchronized(frameCache) { frameCache[id] }

    // تمثيل المتجر لإطار ديناميكي منشور (أيقونة + سعر).
    private fun dynFrameItem(f: DynamicFrame): StoreItem =
        StoreItem(f.id, "frames", f.name, f.emoji, f.priceWeek, f.priceMonth)

    // ========= دخوليات الإدارة الديناميكية =========
    // تُمثَّل كعناصر فئة "entry" في المتجر.
    data class DynamicEntry(
        val id: String, val name: String, val emoji: String, val price: Long,
        val priceWeek: Long, val priceMonth: Long, val published: Boolean, val givenTo: String,
        val createdAt: Long
    )
    /**
     * Keyed by entry id. itemsFor shows only published, priced entries from it, and itemById
     * resolves any of them.
     */
    internal val adCache = HashMap<String, DynamicEntry>()

    // تحميل دخوليات الإدارة مرة واحدة.
    fun ensureAdsLoaded(adsRef: DatabaseReference, onLoaded: () -> Unit = EnsureAdsLoadedNoOp) {
        // Same pattern as ensureFramesLoaded: the flag is set before the read so that calls
        // overlapping the pending read do nothing.
        if (adsLoaded) return
        adsLoaded = true
        adsRef.addListenerForSingleValueEvent(AdsCacheListener(onLoaded))
    }
    internal var adsLoaded = false

    /**
     * Builds an entry from one admin snapshot. Its icon depends on which media the entry carries,
     * and its week and month prices fall back to the base price.
     */
    internal fun dynamicEntry(id: String, s: DataSnapshot): DynamicEntry {
        val title = s.child("title").value?.toString()?.takeIf { it.isNotBlank() } ?: "دخولية"
        val price = (s.child("price").value as? Number)?.toLong() ?: 0L
        // Unlike dynamicFrame, this parses toString, so both Boolean true and the string "true"
        // (any case) give true. A number gives false.
        val published = s.child("published").value?.toString()?.toBoolean() ?: false
        val givenTo = s.child("givenTo").value?.toString() ?: ""
        // A media kind counts as present if its url or data field is non-blank or its count is
        // above zero.
        fun has(kind: String): Boolean {
            val url = s.child("${kind}Url").value?.toString() ?: ""
            val data = s.child("${kind}Data").value?.toString() ?: ""
            val n = (s.child("${kind}Count").value as? Number)?.toInt() ?: 0
            return url.isNotBlank() || data.isNotBlank() || n > 0
        }
        // The checks run in priority order: an entry with both video and image gets the video
        // icon, and one with no media gets the box icon.
        val emoji = when { has("video") -> "🎥"; has("audio") -> "🎵"; has("image") -> "📸"; else -> "📦" }
        val wk = (s.child("priceWeek").value as? Number)?.toLong() ?: price
        val mo = (s.child("priceMonth").value as? Number)?.toLong() ?: price
        // A missing createdAt becomes 0.
        val createdAt = (s.child("createdAt").value as? Number)?.toLong() ?: 0L
        return DynamicEntry(id, title, emoji, price, wk, mo, published, givenTo, createdAt)
    }

    /**
     * The entry becomes a StoreItem in the "entry" category, with its week and month prices as the
     * two prices.
     */
    private fun dynEntryItem(a: DynamicEntry): StoreItem =
        StoreItem(a.id, "entry", a.name, a.emoji, a.priceWeek, a.priceMonth)

    // ========= فقاعات و VIP ديناميكية (من الإدارة) =========
    internal var extraItemsLoaded = false

    // تحميل الفقاعات + VIP الديناميكية مرة واحدة.
    fun ensureExtraItemsLoaded(dbRef: DatabaseReference, onLoaded: () -> Unit = {}) {
        // One flag covers both the bubbles read and the VIP read.
        if (extraItemsLoaded) return
        extraItemsLoaded = true
        // onLoaded goes only to the bubbles listener, so it is not tied to when the VIP read
        // finishes.
        dbRef.child("bubbles").addListenerForSingleValueEvent(ExtraItemsLoadedListener(onLoaded))
        dbRef.child("vip").addListenerForSingleValueEvent(VipItemsLoadedListener())
    }

    // استمع لتغيّر العناصر الديناميكية من الإدارة لحظياً (إضافة/تعديل/حذف) — يُرجع مستمعين لإلغائهما.
    fun listenExtraItems(dbRef: DatabaseReference, onChanged: () -> Unit): ExtraItemsListener {
        // Unlike the ensure and refresh functions, these listeners stay attached and call
        // onChanged on every change until detached.
        val b = BubblesListener(onChanged)
        val v = VipListener(onChanged)
        dbRef.child("bubbles").addValueEventListener(b)
        dbRef.child("vip").addValueEventListener(v)
        // The caller must keep this handle and call detach, or both listeners stay attached.
        return ExtraItemsListener(b, v, dbRef)
    }

    /**
     * Holds the two listeners together with the reference they were attached under, so detach
     * removes them from the same child paths.
     */
    class ExtraItemsListener(
        internal val bubbles: ValueEventListener, internal val vip: ValueEventListener, internal val ref: DatabaseReference
    ) {
        /**
         * Removes the bubbles listener, then the VIP listener, from the children of the stored
         * reference.
         */
        fun detach() {
            ref.child("bubbles").removeEventListener(bubbles)
            ref.child("vip").removeEventListener(vip)
        }
    }

    // إعادة جلب العناصر الديناميكية (فقاعات/VIP) لالتقاط ما نُشر بعد أول تحميل.
    fun refreshExtraItems(dbRef: DatabaseReference, category: String, onLoaded: () -> Unit) {
        // Other categories return at once, and onLoaded is never called for them.
        if (category != "bubbles" && category != "vip") return
        // The listener gets the cache that matches the category, so one listener class serves both
        // categories.
        val cache = if (category == "bubbles") bubbleCache else vipCache
        dbRef.child(category).addListenerForSingleValueEvent(CategoryItemsListener(cache, onLoaded, category))
    }

    // ========= الأيدي المميزة (إعداد الإدارة) =========
    // يُجلب مرة واحدة فقط عند أول دخول للمتجر.
    internal var specialsLoaded = false

    /**
     * Same one-read-per-flag pattern as the other ensure functions, for the specialIds node.
     */
    fun ensureSpecialIdsLoaded(dbRef: DatabaseReference, onLoaded: () -> Unit = EmptySpecialIdsCallback) {
        if (specialsLoaded) return
        specialsLoaded = true
        dbRef.child("specialIds").addListenerForSingleValueEvent(SpecialIdsLoadedListener(onLoaded))
    }

    // إعادة جلب الأيدي المميزة بغضّ النظر عن علم التحميل الأول.
    fun refreshSpecialIds(dbRef: DatabaseReference, onLoaded: () -> Unit) {
        // Uses a separate listener class from the first load and does not check or set
        // specialsLoaded.
        dbRef.child("specialIds").addListenerForSingleValueEvent(SpecialIdsRefreshListener(onLoaded))
    }

    /**
     * Builds a special id item from one admin snapshot, using the node key as its id.
     */
    internal fun specialItem(id: String, s: DataSnapshot): DynamicItem {
        val base = (s.child("price").value as? Number)?.toLong() ?: 0L
        val wk = (s.child("priceWeek").value as? Number)?.toLong() ?: base
        val mo = (s.child("priceMonth").value as? Number)?.toLong() ?: base
        // A missing or non-Boolean, non-String value counts as enabled. A string such as "yes"
        // counts as disabled.
        val enabled = when (val e = s.child("enabled").value) {
            is Boolean -> e; is String -> e.toBoolean(); else -> true
        }
        // Defaults to an opaque amber color when none is stored.
        val color = (s.child("color").value as? Number)?.toLong()?.toInt() ?: 0xFFFBBF24.toInt()
        // The shown name is displayId when present, otherwise the node key.
        val name = s.child("displayId").value?.toString()?.takeIf { it.isNotBlank() } ?: id
        // Level is always 0 and the icon is fixed. Only the name, prices, enabled flag and color
        // come from the snapshot.
        return DynamicItem(id, "specialId", name, "🆔", wk, mo, enabled, 0, color)
    }

    // ========= أيدي الرومات المميزة (إعداد الإدارة) =========
    internal var roomSpecialsLoaded = false

    /**
     * Only this first-load path checks and sets the flag.
     */
    fun ensureRoomSpecialIdsLoaded(dbRef: DatabaseReference, onLoaded: () -> Unit = EmptyRoomSpecialIdsCallback) {
        if (roomSpecialsLoaded) return
        roomSpecialsLoaded = true
        loadRoomSpecialIds(dbRef, onLoaded)
    }

    /**
     * Reads again through the same loader, ignoring roomSpecialsLoaded.
     */
    fun refreshRoomSpecialIds(dbRef: DatabaseReference, onLoaded: () -> Unit) {
        loadRoomSpecialIds(dbRef, onLoaded)
    }

    /**
     * Both the first load and the refresh use this one listener type, so they fill the cache the
     * same way.
     */
    private fun loadRoomSpecialIds(dbRef: DatabaseReference, onLoaded: () -> Unit) {
        dbRef.child("roomSpecialIds").addListenerForSingleValueEvent(RoomSpecialIdsLoadedListener(onLoaded))
    }

    /**
     * Same parsing rules as specialItem, but with the room category, room icon and a green default
     * color.
     */
    internal fun roomSpecialItem(id: String, s: DataSnapshot): DynamicItem {
        val base = (s.child("price").value as? Number)?.toLong() ?: 0L
        val wk = (s.child("priceWeek").value as? Number)?.toLong() ?: base
        val mo = (s.child("priceMonth").value as? Number)?.toLong() ?: base
        val enabled = when (val e = s.child("enabled").value) {
            is Boolean -> e; is String -> e.toBoolean(); else -> true
        }
        val color = (s.child("color").value as? Number)?.toLong()?.toInt() ?: 0xFF34D399.toInt()
        val name = s.child("displayId").value?.toString()?.takeIf { it.isNotBlank() } ?: id
        return DynamicItem(id, "roomSpecialId", name, "🏠", wk, mo, enabled, 0, color)
    }

    // عنصر أيدي الروم بمعرّفه (من الكاش أولاً).
    fun roomSpecialItemById(id: String?): StoreItem? {
        // Null or blank ids give null at once.
        if (id.isNullOrBlank()) return null
        // The read is synchronized on the cache, and a disabled entry is still returned.
        val d = synchronized(roomSpecialCache) { roomSpecialCache[id] }
        if (d != null) return dynItem(d, "roomSpecialId")
        // The category check stops an id that resolves to another kind, such as a bubble, from
        // being used as a room id.
        val it = itemById(id) ?: return null
        return if (it.category == "roomSpecialId") it else null
    }

    // يقرأ التفعيل من active.roomSpecialId.
    fun activeRoomSpecialItem(active: Map<String, String>): StoreItem? = roomSpecialItemById(active["roomSpecialId"])

    // تفعيل أيدي الروم بعد قراءة قيده في متجر الروم.
    fun activateRoomSpecial(dbRef: DatabaseReference, roomId: String, item: StoreItem, onDone: (Boolean) -> Unit) {
        // An empty roomId fails at once with false and no database access.
        if (roomId.isEmpty()) { onDone(false); return }
        // All reads and writes for this activation sit under this room node, not under the user
        // node.
        val roomRef = dbRef.child("rooms").child(roomId)
        // The room's purchase expiry is the active expiry; an expired purchase is refused. It is
        // stored under rooms/<roomId>/active/<category>, not under the user node.
        roomRef.child("store").child(item.category).child(item.id).get()
            .addOnSuccessListener(RoomSpecialExpiryHandler(onDone, roomRef, item, dbRef, roomId))
            .addOnFailureListener(RoomSpecialFailureHandler(onDone))
    }

    /**
     * Deactivates the room's special id and then clears the owner record of itemId; both steps run
     * through the handlers passed to the database calls.
     */
    fun deactivateRoomSpecial(dbRef: DatabaseReference, roomId: String, itemId: String, onDone: (Boolean) -> Unit) {
        // An empty roomId fails at once with false.
        if (roomId.isEmpty()) { onDone(false); return }
        // Clears the whole roomSpecialId slot, then the owner record of itemId.
        dbRef.child("rooms").child(roomId).child("active").child("roomSpecialId").removeValue()
            .addOnSuccessListener(DeactivateRoomSpecialRemover(dbRef, itemId, onDone))
            .addOnFailureListener(DeactivateRoomSpecialError(onDone))
    }

    /**
     * Keyed by bubble id. itemById and mergedItems read it to override, hide or add bubbles.
     */
    internal val bubbleCache = HashMap<String, DynamicItem>()
    /**
     * A null id returns null without locking. Otherwise the read is synchronized on the cache.
     */
    fun dynamicBubble(id: String?): DynamicItem? =
        if (id == null) null else synchronized(bubbleCache) { bubbleCache[id] }
    /**
     * Keyed by VIP id and used the same way as bubbleCache for the "vip" tab and lookups.
     */
    internal val vipCache = HashMap<String, DynamicItem>()
    // الأيدي المميزة (من إعداد الإدارة).
    internal val specialCache = HashMap<String, DynamicItem>()
    // أيدي مميز للروم.
    internal val roomSpecialCache = HashMap<String, DynamicItem>()
    /**
     * Same null handling and locking as dynamicBubble.
     */
    fun dynamicVip(id: String?): DynamicItem? = if (id == null) null else synchronized(vipCache) { vipCache[id] }

    /**
     * Parses a bubble or VIP snapshot. The category is passed in by the caller rather than read
     * from the snapshot.
     */
    internal fun dynamicItem(id: String, category: String, s: DataSnapshot): DynamicItem {
        val name = s.child("name").value?.toString()?.takeIf { it.isNotBlank() } ?: id
        val emoji = s.child("emoji").value?.toString()?.takeIf { it.isNotBlank() } ?: "🛍️"
        // The week price is priceWeek, else price, else 0. With only price 500 stored, both the
        // week and month prices are 500.
        val priceWeek = (s.child("priceWeek").value as? Number)?.toLong()
            ?: ((s.child("price").value as? Number)?.toLong() ?: 0L)
        val priceMonth = (s.child("priceMonth").value as? Number)?.toLong()
            ?: ((s.child("price").value as? Number)?.toLong() ?: 0L)
        // A missing field counts as enabled, so admins must set it false or "false" to hide an
        // item.
        val enabled = when (val e = s.child("enabled").value) {
            is Boolean -> e
            is String -> e.toBoolean()
            else -> true
        }
        // A missing level is 0. activeVipLevel clamps any resolved level into the range 1 to 10.
        val level = (s.child("level").value as? Number)?.toInt() ?: 0
        // A color of 0 is fully transparent in ARGB.
        val color = (s.child("color").value as? Number)?.toLong()?.toInt() ?: 0
        return DynamicItem(id, category, name, emoji, priceWeek, priceMonth, enabled, level, color)
    }

    /**
     * Uses the category argument, not d.category. mergedItems passes the built-in's category for
     * overrides.
     */
    private fun dynItem(d: DynamicItem, category: String): StoreItem =
        StoreItem(d.id, category, d.name, d.emoji, d.priceWeek, d.priceMonth, level = d.level, color = d.color)

    // عنصر ديناميكي وارد من الإدارة.
    data class DynamicItem(
        val id: String, val category: String, val name: String, val emoji: String,
        val priceWeek: Long, val priceMonth: Long, val enabled: Boolean,
        val level: Int = 0, val color: Int = 0
    )

    /**
     * Built-in frames have no cache entry, so they and unknown ids always get "spin".
     */
    fun frameMotion(id: String?): String = dynamicFrame(id)?.motion ?: "spin"

    // العنصر الفعّال (غير المنتهي) لكل فئة: category -> id
    fun readActive(snap: DataSnapshot): Map<String, String> {
        // Categories with no live entry are left out of the result.
        val out = HashMap<String, String>()
        // Expiry is compared to the device clock.
        val now = System.currentTimeMillis()
        for (catSnap in snap.children) {
            val cat = catSnap.key ?: continue
            for (e in catSnap.children) {
                val id = e.key ?: continue
                // A non-numeric or missing expiry becomes 0 and so never counts as active.
                val until = (e.value as? Number)?.toLong() ?: 0L
                // If several ids in a category are still live, the last one iterated overwrites
                // the others.
                if (until > now) out[cat] = id
            }
        }
        return out
    }

    // كل العناصر الصالحة لكل فئة (category -> list of ids)
    fun readActiveAll(snap: DataSnapshot): Map<String, List<String>> {
        val all = HashMap<String, List<String>>()
        val now = System.currentTimeMillis()
        for (catSnap in snap.children) {
            val cat = catSnap.key ?: continue
            val list = mutableListOf<String>()
            for (e in catSnap.children) {
                val id = e.key ?: continue
                val until = (e.value as? Number)?.toLong() ?: 0L
                if (until > now) list.add(id)
            }
            // Categories with no live ids are left out. This lets profileShowcase fall back to the
            // single-item map for them.
            if (list.isNotEmpty()) all[cat] = list
        }
        return all
    }

    /**
     * Joins the icon and name of every live entry.
     */
    fun entryLabelAll(activeAll: Map<String, List<String>>): String? {
        // Returns null when there are no live entries.
        val ids = activeAll["entry"] ?: return null
        // Ids that itemById cannot resolve are dropped.
        val labels = ids.mapNotNull { id -> itemById(id)?.let { "${it.emoji} ${it.name}" } }
        // If every id fails to resolve, the result is null rather than an empty string.
        if (labels.isEmpty()) return null
        return labels.joinToString("  ·  ")
    }

    /**
     * Only the "vip" category is read, so the result is the active VIP icon or an empty string.
     */
    fun decoEmojis(active: Map<String, String>): String =
        listOf("vip").mapNotNull { cat -> itemById(active[cat])?.emoji }.joinToString(" ")

    /**
     * Missing, blank or unknown frame ids give an empty string.
     */
    fun frameEmoji(active: Map<String, String>): String = itemById(active["frames"])?.emoji ?: ""

    /**
     * The active expiry is the owned item's expiry under store; an expired item is refused.
     */
    fun activate(dbRef: DatabaseReference, item: StoreItem, onDone: (Boolean) -> Unit) {
        // تفعيل عنصر = تعطيل كل ما في الفئة نفسها واستبداله بالجديد.
        dbRef.child("store").child(item.category).child(item.id).get()
            .addOnSuccessListener(ActivateExpiryHandler(onDone, dbRef, item))
            .addOnFailureListener(ActivateFailureHandler(onDone))
    }

    // يجعل هذا العنصر هو المفعّل الوحيد في فئته حتى expiry.
    fun activateOnly(dbRef: DatabaseReference, category: String, itemId: String, expiry: Long, onDone: (Boolean) -> Unit) {
        // Activation runs in two steps. First it deletes every other id in the category, then it
        // writes this id's expiry. If a delete fails, nothing is written and onDone(false)
        // fires. Between the steps the category has no active item.
        dbRef.child("active").child(category).get()
            .addOnSuccessListener(ActivateOnlyExpiryHandler(itemId, dbRef, category, expiry, onDone))
            .addOnFailureListener(ActivateOnlyFailureHandler(onDone))
    }

    /**
     * Writes the expiry as a plain number under active/category/itemId, the shape that readActive
     * and readActiveAll compare against the current time.
     */
    internal fun activateOnlySetActive(dbRef: DatabaseReference, category: String, itemId: String, expiry: Long, onDone: (Boolean) -> Unit) {
        dbRef.child("active").child(category).child(itemId).setValue(expiry)
            .addOnSuccessListener { onDone(true) }
            .addOnFailureListener { onDone(false) }
    }

    /**
     * An empty string means no active bubble.
     */
    fun activeBubbleId(active: Map<String, String>): String = active["bubbles"] ?: ""

    /**
     * The single-item form of entryLabelAll, giving null if no entry is active or its id does not
     * resolve.
     */
    fun entryLabel(active: Map<String, String>): String? {
        val id = active["entry"] ?: return null
        val item = itemById(id) ?: return null
        return "${item.emoji} ${item.name}"
    }

    // ملخّص العناصر الفعّالة للبروفايل (إطارات/دخوليات/فقاعات/VIP).
    fun profileShowcase(active: Map<String, String>, activeAll: Map<String, List<String>> = emptyMap()): String {
        // Covers frames, entries, bubbles and VIP in that fixed order. Special ids are not
        // included.
        val out = ArrayList<String>()
        for (cat in listOf("frames", "entry", "bubbles", "vip")) {
            // Uses the full list for a category when activeAll has one, else the single active id,
            // else nothing.
            val ids = activeAll[cat] ?: listOfNotNull(active[cat])
            for (id in ids) {
                val item = itemById(id) ?: continue
                out.add("${item.emoji} ${item.name}")
            }
        }
        return out.joinToString("  ·  ")
    }

    // شكل الإطارات المدمجة (لون الحلقة/سمكها/الزخارف).
    fun frameStyle(id: String?): FrameStyle? = when (id) {
        "frame_blue" -> FrameStyle(0xFF3B82F6.toInt(), 0.075f, false, listOf(
            Decor("🔷", -0.44f, -0.44f, 0.24f), Decor("🔷", 0.44f, -0.44f, 0.24f),
            Decor("🔷", -0.44f, 0.44f, 0.24f), Decor("🔷", 0.44f, 0.44f, 0.24f)))
        "frame_red" -> FrameStyle(0xFFEF4444.toInt(), 0.085f, false, listOf(
            Decor("🔥", 0f, -0.5f, 0.38f), Decor("🔥", 0f, 0.5f, 0.38f)))
        "frame_gold" -> FrameStyle(0xFFFBBF24.toInt(), 0.09f, true)
        "frame_neon" -> FrameStyle(0xFFA855F7.toInt(), 0.09f, false, listOf(
            Decor("⚡", 0f, -0.46f, 0.34f), Decor("⚡", 0f, 0.46f, 0.34f)))
        "frame_diamond" -> FrameStyle(0xFF22D3EE.toInt(), 0.07f, false, listOf(
            Decor("💠", -0.44f, -0.44f, 0.24f), Decor("💠", 0.44f, -0.44f, 0.24f),
            Decor("💠", -0.44f, 0.44f, 0.24f), Decor("💠", 0.44f, 0.44f, 0.24f)))
        "frame_wings" -> FrameStyle(0, 0f, false, listOf(
            Decor("🪽", -0.42f, 0f, 0.75f), Decor("🪽", 0.42f, 0f, 0.75f)))
        "frame_royal" -> FrameStyle(0xFFFBBF24.toInt(), 0.085f, true, listOf(
            Decor("👑", 0f, -0.46f, 0.52f), Decor("🪽", -0.42f, 0f, 0.6f), Decor("🪽", 0.42f, 0f, 0.6f)))
        else -> null
    }

    /**
     * Resolves the bubble id through itemById, so a disabled admin bubble gives an empty string.
     */
    fun bubbleEmoji(active: Map<String, String>): String =
        itemById(active["bubbles"])?.emoji ?: ""

    // مستوى VIP الفعّال (1..10) أو 0 إن لم يُفعَّل
    fun activeVipLevel(active: Map<String, String>): Int =
        itemById(active["vip"])?.level?.coerceIn(1, 10) ?: 0

    // الأيدي المميز الفعّال، أو null.
    fun activeSpecialItem(active: Map<String, String>): StoreItem? {
        // Any id in the specialId slot that resolves to another category is treated as no active
        // special id.
        val item = itemById(active["specialId"]) ?: return null
        return if (item.category == "specialId") item else null
    }

    // معرّف العرض = معرّف الأيدي المميز الفعّال أو الأيدي الأصلي.
    fun displayIdOverride(originalId: String, active: Map<String, String>): String {
        // Returns the item id, which is the cache key, not its name, which comes from displayId.
        // With no active special id, originalId is returned unchanged.
        val spItem = activeSpecialItem(active)
        return spItem?.id ?: originalId
    }

    // لون الأيدي المميز الفعّال المحدّد في لوحة الإدارة (0xAARRGGBB)، أو 0.
    fun specialIdColor(active: Map<String, String>): Int =
        activeSpecialItem(active)?.color ?: 0

}
