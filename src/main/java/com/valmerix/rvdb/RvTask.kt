/*
 * Holds the outcome of an asynchronous operation and runs callbacks on the main thread once that
 * outcome is set. success or failure calls finish, which snapshots and clears each listener list
 * under its lock and then delivers the snapshots. A listener added after completion sees
 * isComplete under the same lock and is delivered directly instead. continueWithTask chains a
 * follow-up task and forwards that task's outcome into a new one.
 */
package com.valmerix.rvdb

import android.os.Handler
import android.os.Looper
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

// ---- Task (completion-aware: works whether callbacks attach before or after completion) ----
open class RvTask<T> {
    @Volatile var isComplete = false; private set
    @Volatile var isSuccessful = false; private set
    @Volatile var result: T? = null; private set
    @Volatile var exception: Exception? = null; private set
    @JvmName("resultOf") fun getResult(): T? = result

    private val main = Handler(Looper.getMainLooper())
    private val pool: ExecutorService = Executors.newCachedThreadPool { r ->
        Thread(r, "rv-task").apply { isDaemon = true }
    }
    private val successListeners = ArrayList<(T) -> Unit>()
    private val failureListeners = ArrayList<(Exception) -> Unit>()
    private val completeListeners = ArrayList<(RvTask<T>) -> Unit>()

    fun addOnSuccessListener(l: (T) -> Unit): RvTask<T> {
        // Checked under the lock that finish takes, so a listener is either copied by finish or delivered here.
        val late = synchronized(successListeners) { isComplete.also { if (!it) successListeners.add(l) } }
        // This only fires when the task succeeded, so a late success listener on a failed task
        // never runs.
        if (late) deliver { if (isSuccessful) l(result as T) }
        return this
    }
    fun addOnFailureListener(l: (Exception) -> Unit): RvTask<T> {
        val late = synchronized(failureListeners) { isComplete.also { if (!it) failureListeners.add(l) } }
        // A missing exception is replaced by a generic one.
        if (late) deliver { if (!isSuccessful) l(exception ?: Exception("failed")) }
        return this
    }
    fun addOnCompleteListener(l: (RvTask<T>) -> Unit): RvTask<T> {
        val late = synchronized(completeListeners) { isComplete.also { if (!it) completeListeners.add(l) } }
        if (late) deliver { l(this) }
        return this
    }
    /**
     * ctx is ignored.
     */
    fun addOnCompleteListener(ctx: Any?, l: (RvTask<T>) -> Unit): RvTask<T> = addOnCompleteListener(l)

    fun continueWithTask(fn: (RvTask<T>) -> RvTask<*>): RvTask<Any?> {
        val out = RvTask<Any?>()
        addOnCompleteListener { t ->
            val next = try { fn(t) } catch (e: Exception) { null }
            if (next == null) {
                out.failure(Exception("continueWithTask failed"))
                return@addOnCompleteListener
            }
            @Suppress("UNCHECKED_CAST")
            (next as RvTask<Any?>).apply {
                addOnSuccessListener { out.success(it) }
                addOnFailureListener { out.failure(it) }
            }
        }
        return out
    }

    internal fun success(v: T) { finish(true, v, null) }
    internal fun failure(e: Exception) { finish(false, null, e) }

    private fun finish(ok: Boolean, v: T?, e: Exception?) {
        // Only the first success or failure counts, and later calls return here.
        if (isComplete) return
        // isComplete is written last, so a thread that reads it as true also sees result,
        // exception and isSuccessful.
        isSuccessful = ok; result = v; exception = e; isComplete = true
        val sl: List<(T) -> Unit>; val fl: List<(Exception) -> Unit>; val cl: List<(RvTask<T>) -> Unit>
        synchronized(successListeners) { sl = successListeners.toList(); successListeners.clear() }
        synchronized(failureListeners) { fl = failureListeners.toList(); failureListeners.clear() }
        synchronized(completeListeners) { cl = completeListeners.toList(); completeListeners.clear() }
        // Success or failure listeners run before completion listeners, all within one delivery.
        deliver {
            if (ok) sl.forEach { it(v as T) } else fl.forEach { it(e ?: Exception("failed")) }
            cl.forEach { it(this) }
        }
    }

    private fun deliver(fn: () -> Unit) {
        // The callback runs inline when already on the main thread and is posted to the main
        // thread otherwise.
        if (Looper.myLooper() == Looper.getMainLooper()) fn() else main.post(fn)
    }
}
