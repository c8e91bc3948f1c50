/*
 * Holds the one signed-in user and a list of auth-state listeners, and runs the email, register
 * and Google sign-in flows against the backend through RvHttp. Each flow posts JSON off the main
 * thread, then parseAuth decodes the reply, and importSession applies the token to RvHttp and
 * persists it with RvAuthStore. The user field is then set and fire() tells the listeners on the
 * main thread. create() must run first, because fire() is silent until inst is set. It also
 * restores a stored session: a cached user is shown at once and then checked against /auth/me.
 */
package com.valmerix.rvauth

import android.os.Handler
import android.os.Looper
import com.valmerix.app.rv.RvAuthStore
import com.valmerix.app.rv.RvHttp
import com.valmerix.app.rv.RvJson

/**
 * Core auth engine: email + password and "Continue with Google".
 *
 * • Backend endpoints: POST /auth/register, POST /auth/login,
 *   GET /auth/me, POST /auth/google (idToken).
 * • The server returns a token and a user; the token is handed to RvHttp
 *   and persisted via RvAuthStore.
 */
object RvAuthCore {

    /**
     * Stays null until create(), and fire() returns early while it is null, so listeners are not
     * called before then.
     */
    @Volatile private var inst: RvAuth? = null
    private val main = Handler(Looper.getMainLooper())
    private val listeners = mutableListOf<RvAuth.AuthStateListener>()

    @Volatile private var user: RvUser? = null

    /** True when the last auth response flagged the account as newly created. */
    @Volatile var lastSignUpNew: Boolean = false
        private set

    fun create(): RvAuth {
        // restore() runs after inst is assigned so that its fire() calls actually reach listeners.
        val a = RvAuth(); inst = a; restore(); return a
    }
    internal fun fire() {
        val a = inst ?: return
        // Snapshot taken on the calling thread before dispatching.
        val snapshot = synchronized(listeners) { listeners.toList() }
        val run = Runnable { for (l in snapshot) l.onAuthStateChanged(a) }
        // On the main thread, listeners run before fire() returns; from any other thread they run
        // later, once the posted Runnable executes.
        if (Looper.myLooper() == Looper.getMainLooper()) run.run() else main.post(run)
    }

    /**
     * fire() notifies every registered listener, not only the new one, so each add re-announces
     * the current state to all of them.
     */
    fun addAuthStateListener(l: RvAuth.AuthStateListener) { synchronized(listeners) { listeners.add(l) }; fire() }
    fun removeAuthStateListener(l: RvAuth.AuthStateListener) { synchronized(listeners) { listeners.remove(l) } }
    fun currentUser(): RvUser? = user

    fun signOut() {
        // Everything is cleared before fire(), so listeners see currentUser() return null.
        RvAuthStore.clear(); user = null
        RvHttp.setAuthToken(null)
        lastSignUpNew = false
        fire()
    }

    // ---------------- Email / password ----------------

    fun signIn(email: String, password: String): RvAuthTask<RvUser> {
        val t = RvAuthTask<RvUser>()
        // The success callback is empty because parseAuth completes the task itself; a thrown
        // exception fails it, with "network error" when the exception has no message.
        RvHttp.asyncResult({
            parseAuth(RvHttp.post("/auth/login", RvJson.stringify(mapOf("email" to email, "password" to password))), t)
        }, {}, { e -> t.fail(RvAuthException(e.message ?: "network error")) })
        return t
    }

    fun register(email: String, password: String): RvAuthTask<RvUser> {
        val t = RvAuthTask<RvUser>()
        RvHttp.asyncResult({
            parseAuth(RvHttp.post("/auth/register", RvJson.stringify(mapOf("email" to email, "password" to password))), t)
        }, {}, { e -> t.fail(RvAuthException(e.message ?: "network error")) })
        return t
    }

    // ---------------- Google ----------------

    /** Exchange a Google ID token for a session token. */
    fun signInGoogle(credential: AuthCredential): RvAuthTask<RvUser> {
        val t = RvAuthTask<RvUser>()
        val idToken = credential.idToken
        // A null or empty idToken fails the task before any request, so the returned task has
        // already failed.
        if (idToken.isNullOrEmpty()) {
            t.fail(RvAuthException("Google idToken missing"))
            return t
        }
        RvHttp.asyncResult({
            parseAuth(RvHttp.post("/auth/google", RvJson.stringify(mapOf("idToken" to idToken))), t)
        }, {}, { e -> t.fail(RvAuthException(e.message ?: "network error")) })
        return t
    }

    /**
     * Returns a fresh task that nothing in this object ever completes.
     */
    fun <T> noop(): RvAuthTask<T> = RvAuthTask()

    // ---------------- Internals ----------------

    /** Import a {token, user} auth response and complete the task. */
    @Suppress("UNCHECKED_CAST")
    internal fun parseAuth(resp: RvHttp.Resp, t: RvAuthTask<RvUser>): Boolean {
        val data = try { RvJson.parse(resp.body) as? Map<String, Any?> } catch (e: Exception) { null }
        // The message is the body's "error" field if present, otherwise the status code: a 401
        // with a non-JSON body gives "http 401".
        if (!resp.ok || data == null) { t.fail(RvAuthException((data?.get("error") ?: "http ${resp.code}").toString())); return false }
        val tok = data["token"] as? String; val u = data["user"] as? Map<String, Any?>
        if (tok == null || u == null) { t.fail(RvAuthException("malformed auth response")); return false }
        // Only a JSON boolean true marks a new account; a string "true" or a missing key gives
        // false.
        val imported = importSession(tok, u, data["newUser"] as? Boolean == true)
        user = imported
        t.succeed(imported); fire(); return true
    }

    @Suppress("UNCHECKED_CAST")
    fun importAuthResponse(resp: RvHttp.Resp): RvUser? {
        val data = try { RvJson.parse(resp.body) as? Map<String, Any?> } catch (e: Exception) { null }
        if (!resp.ok || data == null) return null
        val tok = data["token"] as? String ?: return null
        val u = data["user"] as? Map<String, Any?> ?: return null
        val imported = importSession(tok, u, data["newUser"] as? Boolean == true)
        user = imported
        fire()
        return imported
    }

    /** Shared session import: applies and persists the token and profile, returns the user. */
    private fun importSession(tok: String, u: Map<String, Any?>, isNew: Boolean): RvUser {
        RvHttp.setAuthToken(tok)
        // A missing uid is saved as an empty string, and the name falls back to displayName when
        // "name" is absent.
        RvAuthStore.save(tok, u["uid"] as? String ?: "", u["displayId"] as? String,
            u["name"] as? String ?: u["displayName"] as? String, u["role"] as? String, u["email"] as? String)
        lastSignUpNew = isNew
        return RvUser(
            u["uid"] as? String ?: "", u["email"] as? String,
            u["name"] as? String ?: u["displayName"] as? String,
            u["photoUrl"] as? String ?: u["photo_url"] as? String
        )
    }

    /** Resolve the session asynchronously without blocking the main thread. */
    @Suppress("UNCHECKED_CAST")
    private fun restore() {
        // Without a stored token, nothing happens: user stays null and no listener is called.
        val tok = RvAuthStore.token() ?: return
        RvHttp.setAuthToken(tok)
        val cachedUid = RvAuthStore.uid()
        if (!cachedUid.isNullOrEmpty()) {
            // The cached user has no photo, because importSession never persists photoUrl.
            user = RvUser(cachedUid, RvAuthStore.email(), RvAuthStore.name(), null)
            fire()
        }
        RvHttp.asyncResult({
            val resp = RvHttp.get("/auth/me")
            val data = try { RvJson.parse(resp.body) as? Map<String, Any?> } catch (e: Exception) { null }
            // Prefer a nested "user" object when present.
            val me = data?.get("user") as? Map<String, Any?> ?: data
            if (resp.ok && me != null && me["uid"] != null) {
                user = RvUser(me["uid"] as? String ?: "", me["email"] as? String,
                    me["name"] as? String ?: me["displayName"] as? String,
                    me["photoUrl"] as? String ?: me["photo_url"] as? String); true
            } else { RvAuthStore.clear(); RvHttp.setAuthToken(null); user = null; false }
        }, { fire() }, {})
    }
}
