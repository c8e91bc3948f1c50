/*
 * Keeps one shared in-memory gift catalogue and groups it into titled pages for display. Built-in
 * gifts are seeded into the list, and loadAdminGifts then merges entries from the "gifts" database
 * node into it by id. getGiftPages and getPages split that same list by type. The list and the
 * defaultLoaded flag are the only state, and every reader sees whatever the last reset or merge
 * left there.
 */
package com.valmerix.app

import com.valmerix.rvdb.DataSnapshot
import com.valmerix.rvdb.RvDatabase

// مستودع الهدايا: الهدايا الافتراضية مع ما يضيفه الأدمن من قاعدة البيانات.
object GiftRepository {
    /**
     * getAllGifts hands out this same list object, so a later reset or merge shows through any
     * reference a caller already holds.
     */
    private val gifts = mutableListOf<Gift>()
    data class GiftPage(val type: String, val title: String, val gifts: List<Gift>)

    /**
     * Seeds the defaults only once. If loadAdminGifts has run first, the flag is already set and
     * no duplicates are added. getGiftPages skips this check, so it sees an empty list until one
     * of the two has run.
     */
    fun getAllGifts(): List<Gift> {
        if (!defaultLoaded) { addDefaultGifts(); defaultLoaded = true }
        return gifts
    }
    /**
     * Read only by arabicName. The cp_ ids are not keys here, so they come back unchanged.
     */
    private val arabicNames = mapOf(
        "rose" to "وردة", "car" to "سيارة", "crown" to "تاج", "teddybear" to "دمية دب", "cake" to "كيكة",
        "heart" to "قلب", "diamond" to "ألماسة", "ring" to "خاتم", "star" to "نجمة", "moon" to "قمر",
        "microphone" to "مايكروفون", "music" to "موسيقى", "horse" to "حصان", "lion" to "أسد",
        "dolphin" to "دولفين", "castle" to "قلعة", "dragon" to "دراكون", "phoenix" to "عنقاء",
        "king" to "ملك", "galaxy" to "مجرة", "rocket" to "صاروخ", "sportscar" to "سيارة رياضية",
        "motorbike" to "دراجة نارية", "yacht" to "يخت", "airplane" to "طائرة",
        "lucky77" to "لاكي 77", "luckycard" to "لاكي 100", "lucky" to "لاكي 200",
        "lucky_x2" to "لاكي 500", "lucky_x4" to "لاكي 1 ألف", "lucky_x6" to "لاكي 2 ألف",
        "lucky_x8" to "لاكي 5 آلاف", "lucky_x10" to "لاكي 10 آلاف", "lucky_x50" to "لاكي 25 ألف",
        "lucky_x100" to "لاكي 50 ألف", "lucky_x500" to "لاكي 100 ألف", "lucky_x1000" to "لاكي 200 ألف"
    )

    // المؤثرات المدمجة — الهدية التي أثرها خارج هذه القائمة تُعامل كهدية قديمة تستخدم حقل image
    private val knownEffects = setOf(
        "heart", "rose", "star", "rocket", "car", "diamond", "ring", "crown", "cake",
        "teddybear", "moon", "microphone", "music", "horse", "dolphin", "castle",
        "phoenix", "king", "galaxy", "sportscar", "motorbike", "yacht", "airplane",
        "lion", "lucky_x2", "lucky_x4", "lucky_x6", "lucky_x8",
        "lucky_x10", "lucky_x50", "lucky_x100", "lucky_x500", "lucky_x1000"
    )

    /**
     * Set by getAllGifts and resetDefaults so the defaults are not seeded a second time.
     */
    private var defaultLoaded = false

    /**
     * Pages filter this list in order, so the order of these calls is the order gifts appear
     * within each page.
     */
    private fun addDefaultGifts() {
        addGift("rose","Rose",10,"normal")
        addGift("car","Car",100,"normal")
        addGift("crown","Crown",500,"vip")
        addGift("teddybear","Teddy Bear",100,"normal")
        addGift("cake","Cake",200,"normal")
        addGift("heart","Heart",500,"normal")
        addGift("diamond","Diamond",1000,"normal")
        addGift("ring","Ring",2000,"normal")
        addGift("star","Star",8000,"normal")
        addGift("moon","Moon",10000,"normal")
        addGift("microphone","Microphone",15000,"normal")
        addGift("music","Music",20000,"normal")
        addGift("horse","Horse",30000,"normal")
        addGift("lion","Lion",50000,"special")
        addGift("dolphin","Dolphin",75000,"special")
        addGift("castle","Castle",100000,"special")
        addGift("dragon","Dragon",150000,"special")
        addGift("phoenix","Phoenix",200000,"special")
        addGift("king","King",250000,"vip")
        addGift("galaxy","Galaxy",300000,"vip")
        addGift("rocket","Rocket",350000,"vip")
        addGift("sportscar","Sports Car",400000,"vip")
        addGift("motorbike","Motorbike",450000,"vip")
        addGift("yacht","Yacht",500000,"vip")
        addGift("airplane","Airplane",500000,"vip")
        // فئة المحظوظ
        addGift("lucky77", "Lucky 77", 77, "lucky")
        addGift("luckycard", "Lucky 100", 100, "lucky")
        addGift("lucky", "Lucky 200", 200, "lucky")
        addGift("lucky_x2", "Lucky 500", 500, "lucky")
        addGift("lucky_x4", "Lucky 1K", 1_000, "lucky")
        addGift("lucky_x6", "Lucky 2K", 2_000, "lucky")
        addGift("lucky_x8", "Lucky 5K", 5_000, "lucky")
        addGift("lucky_x10", "Lucky 10K", 10_000, "lucky")
        addGift("lucky_x50", "Lucky 25K", 25_000, "lucky")
        addGift("lucky_x100", "Lucky 50K", 50_000, "lucky")
        addGift("lucky_x500", "Lucky 100K", 100_000, "lucky")
        addGift("lucky_x1000", "Lucky 200K", 200_000, "lucky")

        // هدايا سي بي
        addCpGift("cp_rose", "وردة حب", 10_000, "rose")
        // Each CP gift reuses another gift's media. For example, cp_rose gets gift_rose,
        // rose_sound and rose_effect.
        addCpGift("cp_cake", "كعكة حب", 25_000, "cake")
        addCpGift("cp_music", "أغنية حب", 40_000, "music")
        addCpGift("cp_heart", "قلب", 50_000, "heart")
        addCpGift("cp_ring", "خاتم", 100_000, "ring")
        addCpGift("cp_crown", "تاج الحب", 200_000, "crown")
    }

    /**
     * Type is always "cp" and isEmpireGift is set. Media names come from mediaBase rather than
     * from id.
     */
    private fun addCpGift(id: String, name: String, price: Int, mediaBase: String) {
        gifts.add(
            Gift(
                id, name, price,
                image = "gift_$mediaBase",
                sound = "${mediaBase}_sound",
                effect = "${mediaBase}_effect",
                type = "cp",
                isEmpireGift = true
            )
        )
    }

    private fun addGift(id: String, name: String, price: Int, type: String) {
        gifts.add(createGift(id, name, price, type))
    }

    /**
     * Media names come from the id. For example, "rose" gives image "gift_rose", sound
     * "rose_sound" and effect "rose_effect".
     */
    private fun createGift(id: String, name: String, price: Int, type: String) = Gift(
        id, name, price,
        image = "gift_$id",
        sound = "${id}_sound",
        effect = "${id}_effect",
        type = type
    )

    /** اسم عربي للعنصر — يرجع المعرّف نفسه إذا لم يوجد اسم عربي */
    fun arabicName(id: String): String = arabicNames[id] ?: id

    /**
     * Rebuilding from scratch drops every merged database gift, so a gift removed or unpublished
     * in the database vanishes on the next load.
     */
    private fun resetDefaults() {
        gifts.clear()
        addDefaultGifts()
        defaultLoaded = true
    }

    /** يحمّل ما أضافه الأدمن من هدايا (صورة/آنيميشن/صوت) ويدمجه مع قائمة الهدايا */
    fun loadAdminGifts(onDone: () -> Unit, myDisplayId: String = "") {
        // إذا فشل الإنترنت نبقي الهدايا الافتراضية الاحتياطية بدل إظهار صفحة فارغة.
        resetDefaults()
        // The fetch is asynchronous. Until a listener runs, the list holds only the defaults.
        // onDone is called on both success and failure.
        RvDatabase.getInstance().getReference("gifts").get()
            .addOnSuccessListener { snap ->
                snap.children.forEach { child ->
                    val id = child.key ?: return@forEach
                    // A missing "published" field counts as published. A value that is present but
                    // not a Boolean counts as unpublished.
                    val published = if (child.hasChild("published")) child.child("published").value as? Boolean ?: false else true
                    val givenTo = child.child("givenTo").value?.toString() ?: ""
                    val visibleToAll = published
                    // An unpublished gift is kept only for the one user whose display id equals a
                    // non-blank givenTo. With the default empty myDisplayId it never matches.
                    val visibleToMe = !visibleToAll && givenTo.isNotBlank() && givenTo == myDisplayId
                    if (!visibleToAll && !visibleToMe) return@forEach
                    val name = child.child("name").value?.toString() ?: id
                    // A missing or non-numeric price becomes 0. A fractional number is truncated
                    // by toInt, so 9.9 becomes 9.
                    val price = (child.child("price").value as? Number)?.toInt() ?: 0
                    // الصنف/الفئة — يحدد الصفحة التي تظهر فيها الهدية
                    val type = child.child("type").value?.toString() ?: "normal"
                    // Media counts as present if any of its url, data or positive count is set.
                    val hasVideo = mediaTriple(child, "video").first.isNotBlank() || mediaTriple(child, "video").second.isNotBlank() || mediaTriple(child, "video").third > 0
                    val hasImage = mediaTriple(child, "image").first.isNotBlank() || mediaTriple(child, "image").second.isNotBlank() || mediaTriple(child, "image").third > 0
                    // Falls back to the built-in "heart" effect when the field is absent.
                    val builtInEffect = child.child("effect").value?.toString() ?: "heart"
                    val gift = Gift(
                        id = id,
                        name = name,
                        price = price,
                        image = "",
                        sound = "",
                        effect = builtInEffect,
                        type = type,
                        isAdmin = true,
                        imageUrl = mediaTriple(child, "image").first,
                        imageData = mediaTriple(child, "image").second,
                        imageCount = mediaTriple(child, "image").third,
                        imageMime = child.child("imageMime").value?.toString().orEmpty(),
                        videoUrl = mediaTriple(child, "video").first,
                        videoData = mediaTriple(child, "video").second,
                        videoCount = mediaTriple(child, "video").third,
                        videoMime = child.child("videoMime").value?.toString().orEmpty(),
                        audioUrl = mediaTriple(child, "audio").first,
                        audioData = mediaTriple(child, "audio").second,
                        audioCount = mediaTriple(child, "audio").third,
                        audioMime = child.child("audioMime").value?.toString().orEmpty()
                    )
                    // Unlike builtInEffect, this falls back to an empty value, so a missing effect
                    // is not mistaken for "heart" in the check below.
                    val legacyEffect = child.child("effect").value?.toString() ?: ""
                    val imageUrl = child.child("image").value?.toString() ?: ""
                    // Any url field or detected image/video media marks the entry as new format.
                    // That keeps it off the legacy path even when its "image" field is filled.
                    val isNewFormat = child.hasChild("videoUrl") || child.hasChild("imageUrl") || hasVideo || hasImage
                    // هدية بالصيغة القديمة: صورة وصوت مباشرة وأثر غير مدمج
                    if (!isNewFormat && legacyEffect !in knownEffects && imageUrl.isNotBlank()) {
                        // Overwrites the blank image, sound and effect set in the constructor with
                        // the entry's raw values.
                        gift.image = imageUrl
                        gift.sound = child.child("sound").value?.toString() ?: ""
                        gift.effect = legacyEffect
                    }
                    // A database entry whose id matches a default replaces it in place and keeps
                    // its position. New ids are appended at the end.
                    val idx = gifts.indexOfFirst { it.id == id }
                    if (idx >= 0) gifts[idx] = gift else gifts.add(gift)
                }
                // Runs once, after every child has been merged.
                onDone()
            }
            .addOnFailureListener { onDone() }
    }


    /**
     * Known types get a label passed through L10n.t. Any other type is shown by its raw string.
     */
    private fun pageTypeTitle(type: String): String = when (type) {
        "lucky" -> L10n.t("المحظوظ")
        "hot" -> L10n.t("حار")
        "cp" -> L10n.t("سي بي")
        "vip" -> L10n.t("البلاتين")
        "special" -> L10n.t("الأساطير")
        "normal" -> L10n.t("عادي")
        "fox" -> L10n.t("فوكس")
        "factory" -> L10n.t("المصانع")
        "large" -> L10n.t("عملاق")
        "big" -> L10n.t("كبير")
        "admin" -> L10n.t("أدمن")
        else -> type
    }

    /**
     * Preferred types that exist come first in fixed order, then other types in order of first
     * appearance. For example, gifts typed normal, vip, fox, lucky give the pages lucky, vip,
     * normal, fox, and "hot" is skipped.
     */
    fun getGiftPages(): List<GiftPage> {
        val preferredOrder = listOf("lucky", "hot", "cp", "vip", "special", "normal")
        // The linked set keeps first-appearance order for the types outside the preferred list.
        val existingTypes = gifts.map { it.type }.toCollection(linkedSetOf())
        val orderedTypes = preferredOrder.filter { it in existingTypes } + existingTypes.filter { it !in preferredOrder }
        return orderedTypes.mapNotNull { type ->
            val pageGifts = gifts.filter { it.type == type }
            if (pageGifts.isEmpty()) null else GiftPage(type, pageTypeTitle(type), pageGifts)
        }
    }

    /**
     * Same pages without their type and title, in the same order.
     */
    fun getPages(): List<List<Gift>> = getGiftPages().map { it.gifts }

    /**
     * Reads the fields nameUrl, nameData and nameCount. Missing values become "", "" and 0, and a
     * non-numeric count also becomes 0.
     */
    private fun mediaTriple(snapshot: DataSnapshot, name: String): Triple<String, String, Int> {
        val url = snapshot.child("${name}Url").value?.toString().orEmpty()
        val data = snapshot.child("${name}Data").value?.toString().orEmpty()
        val count = (snapshot.child("${name}Count").value as? Number)?.toInt() ?: 0
        return Triple(url, data, count)
    }
}
