package com.valmerix.app

import android.os.Looper
import com.valmerix.app.rv.RvAuthStore
import com.valmerix.app.rv.RvHttp
import com.valmerix.rvauth.RvAuth
import com.valmerix.rvauth.RvAuthTask
import com.valmerix.rvauth.RvUser
import com.valmerix.rvdb.RvTask
import com.valmerix.stub.StubServer
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.atomic.AtomicReference

/**
 * The server's stand-in as tests of the app see it (the test class runs with
 * `@RunWith(ServerTestRunner::class)`): the tree read and seeded directly, accounts made through
 * the app's own RvAuth, and [await], which runs the main looper until a condition holds. The
 * server lives for the whole test JVM: give each test its own paths and users.
 */
object TestServer {
    val server: StubServer = useStubServer()

    init { RvHttp.baseUrl = server.baseUrl }

    /** Writes [value] at [path] of the tree (null deletes); /ws subscribers see it as any write. */
    fun put(path: String, value: Any?) { server.tree.put(path, value) }

    /** The value at [path] of the tree: maps, lists, String, Long, Double, Boolean or null. */
    fun get(path: String): Any? = server.tree.get(path)

    /** The SMS code that the server printed for [phone] (as the app sends it, e.g. "+963…"). */
    fun phoneCode(phone: String): String? = server.accounts.phoneCode(phone)

    /** Whether the app's realtime socket has subscribed to [path] (a pushed change will reach it). */
    fun subscribed(path: String): Boolean = server.sockets.subscribed(path)

    /** Registers through RvAuth and stays signed in; the user's uid, email and session are the app's. */
    fun signUp(email: String = "u${System.nanoTime()}@test.local", password: String = "secret1"): RvUser =
        auth(RvAuth.getInstance().createUserWithEmailAndPassword(email, password))

    fun signIn(email: String, password: String): RvUser = auth(RvAuth.getInstance().signInWithEmailAndPassword(email, password))

    /** Ends the app's session (RvAuth and RvAuthStore); call it after each test that signs in. */
    fun signOut() {
        RvAuth.getInstance().signOut()
        RvAuthStore.clear()
        await { true }
    }

    /** Runs the main looper, with short sleeps, until [condition] holds; fails after [timeoutMs]. */
    fun await(timeoutMs: Long = 5_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) throw AssertionError("condition not met within $timeoutMs ms")
            Thread.sleep(10)
        }
    }

    /** The result of [task] once it completes; its failure is thrown. */
    fun <T> result(task: RvTask<T>, timeoutMs: Long = 5_000): T? {
        await(timeoutMs) { task.isComplete }
        task.exception?.let { throw it }
        return task.result
    }

    /** What a callback-style call (e.g. GameEconomyApi) hands to its callback: `reply { done -> api(…, done) }`. */
    fun <T : Any> reply(timeoutMs: Long = 5_000, call: ((T) -> Unit) -> Unit): T {
        val out = AtomicReference<T>()
        call { out.set(it) }
        await(timeoutMs) { out.get() != null }
        return out.get()
    }

    private fun auth(task: RvAuthTask<RvUser>): RvUser {
        await { task.isSuccessful || task.exception != null }
        task.exception?.let { throw it }
        return task.result!!
    }
}
