/*
 * Keeps one login session as six string keys in a private preferences file, shared process-wide
 * through this singleton. Call init before anything else: until then every getter returns null and
 * save and clear do nothing.
 */
package com.valmerix.app.rv

import android.content.Context
import android.content.SharedPreferences

/**
 * Persists the ValmeRix login session (auth token + profile).
 */
object RvAuthStore {
    private const val PREFS = "rv_auth"
    private const val K_TOKEN = "token"
    private const val K_UID = "uid"
    private const val K_DISPLAY_ID = "displayId"
    private const val K_NAME = "name"
    private const val K_EMAIL = "email"
    private const val K_ROLE = "role"

    private var prefs: SharedPreferences? = null

    fun init(ctx: Context) {
        // Only the first call opens the file, and it uses the application context so no activity
        // is kept alive by the singleton.
        if (prefs == null) prefs = ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    }

    /**
     * A null argument removes its key instead of keeping the old value, so leaving out email
     * erases any stored email.
     */
    fun save(token: String?, uid: String?, displayId: String?, name: String?, role: String?, email: String? = null) {
        prefs?.edit()?.apply {
            if (token != null) putString(K_TOKEN, token) else remove(K_TOKEN)
            if (uid != null) putString(K_UID, uid) else remove(K_UID)
            if (displayId != null) putString(K_DISPLAY_ID, displayId) else remove(K_DISPLAY_ID)
            if (name != null) putString(K_NAME, name) else remove(K_NAME)
            if (email != null) putString(K_EMAIL, email) else remove(K_EMAIL)
            if (role != null) putString(K_ROLE, role) else remove(K_ROLE)
            // Readers see the new values at once, while the disk write finishes in the background.
            apply()
        }
    }

    fun token(): String? = prefs?.getString(K_TOKEN, null)
    fun uid(): String? = prefs?.getString(K_UID, null)
    fun displayId(): String? = prefs?.getString(K_DISPLAY_ID, null)
    fun name(): String? = prefs?.getString(K_NAME, null)
    fun email(): String? = prefs?.getString(K_EMAIL, null)
    fun role(): String? = prefs?.getString(K_ROLE, null)

    fun clear() {
        // Removes every key in the file, not just the six named here.
        prefs?.edit()?.clear()?.apply()
    }
}
