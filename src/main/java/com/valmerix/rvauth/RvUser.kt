/*
 * Holds a signed-in user's profile fields and hands out the current session token through a task.
 */
package com.valmerix.rvauth

import com.valmerix.app.rv.RvHttp
import com.valmerix.rvdb.RvTask

class RvUser(
    val uid: String,
    val email: String?,
    val displayName: String?,
    val photoUrl: String?
) {
    val isEmailVerified: Boolean get() = email != null
    fun updateProfile(p: Any?) { /* no-op */ }
    fun getIdToken(forceRefresh: Boolean): RvTask<String> {
        val t = RvTask<String>()
        val tok = RvHttp.authToken
        // The returned task is already settled, failing when the shared token is null or empty.
        if (tok.isNullOrEmpty()) t.failure(RvAuthException("no active session"))
        else t.success(tok)
        return t
    }
}
