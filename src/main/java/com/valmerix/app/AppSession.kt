package com.valmerix.app

import com.valmerix.app.rv.RvAuthStore
import com.valmerix.rvauth.RvAuth

/**
 * Who the app is signed in as: the display id, the token, the user's name/role and the uid.
 *
 * Backed by [RvAuthStore], with an [RvAuth] fallback for the uid.
 */
object AppSession {

    /** The signed-in user's uid, or null. */
    fun uid(): String? = RvAuthStore.uid() ?: RvAuth.getInstance().currentUser?.uid

    /** The user's display id, or null. */
    fun displayId(): String? = RvAuthStore.displayId()

    /** The user's display name, or null. */
    fun name(): String? = RvAuthStore.name()

    /** The user's role, or null. */
    fun role(): String? = RvAuthStore.role()

    /** The auth token, or null. */
    fun token(): String? = RvAuthStore.token()

    /** Today's date as the key of once-a-day records, e.g. "2025-01-31". */
    fun dayKey(): String = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(java.util.Date())

    /** Whether the auth store holds a uid. */
    val isServerIdentified: Boolean get() = RvAuthStore.uid() != null
}
