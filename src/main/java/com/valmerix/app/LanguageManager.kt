/*
 * Stores the chosen language as "en" or "ar" in private preferences and turns it into a Locale.
 * That Locale is applied either through a new wrapped Context or by updating the current resources
 * in place.
 */
package com.valmerix.app

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

object LanguageManager {
    private const val PREFS = "valmerix_lang"
    private const val KEY = "lang"

    fun get(context: Context): String =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY, "ar") ?: "ar"

    /**
     * Any value other than "en" is saved as "ar"; get also falls back to "ar" when nothing is
     * stored.
     */
    fun set(context: Context, lang: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY, if (lang == "en") "en" else "ar").apply()
    }

    fun locale(lang: String): Locale =
        if (lang == "en") Locale.ENGLISH else Locale("ar")

    fun apply(context: Context): Context {
        val loc = locale(get(context))
        Locale.setDefault(loc)
        val config = Configuration(context.resources.configuration)
        config.setLocale(loc)
        // The passed context's resources are left unchanged, so only the returned context carries
        // the locale.
        return context.createConfigurationContext(config)
    }

    /** يطبق اللغة على العرض الحالي فوراً (تأثير فوري بدون إعادة تشغيل). */
    fun applyNow(context: Context) {
        val loc = locale(get(context))
        Locale.setDefault(loc)
        // Failures here are swallowed, so the JVM default locale stays changed even if updating
        // the resources throws.
        try {
            val config = Configuration(context.resources.configuration)
            config.setLocale(loc)
            @Suppress("DEPRECATION")
            context.resources.updateConfiguration(config, context.resources.displayMetrics)
        } catch (_: Exception) {}
    }
}
