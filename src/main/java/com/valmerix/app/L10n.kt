package com.valmerix.app

/**
 * نظام ترجمة لطبقة لعبة العربية→إنجليزي.
 * النص الأساسي عربي (المفتاح)؛ عند isEn=true تُستبدل بالترجمة.
 * عند isEn=false تُعاد كما هي (لا يتغير شيء). التسجيل يحدث
 * في كل ملف جلسة عبر:  companion object { init { L10n.register(mapOf(...)) } }
 */
object L10n {
    @Volatile var isEn: Boolean = false
    @JvmName("useEn") fun setEn(en: Boolean) { isEn = en }
    private val maps = ArrayList<Map<String, String>>()
    fun register(map: Map<String, String>) { synchronized(maps) { maps.add(map) } }
    /** ترجمة نص: يُعاد كما هو إن كانت العربية مفعلة أو لم تُوجد ترجمة. */
    fun t(raw: String): String {
        // In Arabic mode the maps are never searched.
        if (!isEn) return raw
        synchronized(maps) {
            // When two registered maps share an Arabic key, the one registered first wins.
            for (m in maps) { val v = m[raw]; if (v != null) return v }
        }
        return raw  // لم توجد ترجمة → اتركها كما هي
    }
    /** ترجمة تقبل وسيطات تنسيق (مثلاً %d)؛ عند فشل التنسيق يُعاد النص المترجم دون تنسيق. */
    fun t(raw: String, vararg args: Any?): String {
        val tmpl = t(raw)
        return if (args.isEmpty()) tmpl else try {
            @Suppress("SpreadOperator")
            String.format(tmpl, *args.map { it ?: "" }.toTypedArray())
        } catch (_: Exception) { tmpl }
    }
}
