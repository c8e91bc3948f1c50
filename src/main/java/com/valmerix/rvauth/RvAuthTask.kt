/*
 * Holds the single outcome of an asynchronous operation and hands it to listeners on the main
 * thread. Listeners registered before completion are queued, and those registered afterwards run
 * straight away against the stored outcome. The first call to succeed or fail settles the task,
 * and all state changes and queue checks happen under the task's own lock.
 */
package com.valmerix.rvauth

import android.os.Handler
import android.os.Looper

/**
 * A closure-style promise: register listeners any time before/after the work
 * finishes.
 */
class RvAuthTask<T> {
    @Volatile var exception: Exception? = null
        private set
    @Volatile private var finished = false
    @Volatile var isSuccessful = false
        private set
    @Volatile var result: T? = null
        private set

    private val main = Handler(Looper.getMainLooper())

    private val ok = mutableListOf<(T) -> Unit>()
    private val bad = mutableListOf<(Exception) -> Unit>()
    private val done = mutableListOf<(RvAuthTask<T>) -> Unit>()

    fun addOnSuccessListener(l: (T) -> Unit): RvAuthTask<T> {
        // The lock ensures a listener is either queued before finish snapshots the lists or sees
        // finished and runs at once; a null result skips it.
        if (synchronized(this) { finished.also { if (!it) ok.add(l) } }) deliver { result?.let(l) }
        return this
    }

    fun addOnFailureListener(l: (Exception) -> Unit): RvAuthTask<T> {
        if (synchronized(this) { finished.also { if (!it) bad.add(l) } }) deliver { if (!isSuccessful) l(exception ?: RvAuthException("failed")) }
        return this
    }

    fun addOnCompleteListener(ctx: Any?, l: (RvAuthTask<T>) -> Unit): RvAuthTask<T> {
        if (synchronized(this) { finished.also { if (!it) done.add(l) } }) deliver { l(this) }
        return this
    }

    fun addOnCompleteListener(l: (RvAuthTask<T>) -> Unit): RvAuthTask<T> {
        if (synchronized(this) { finished.also { if (!it) done.add(l) } }) deliver { l(this) }
        return this
    }

    internal fun succeed(v: T) = finish(true, v, null)
    internal fun fail(e: Exception) = finish(false, null, e)

    private fun finish(succeeded: Boolean, v: T?, e: Exception?) {
        val toOk: List<(T) -> Unit>
        val toBad: List<(Exception) -> Unit>
        val toDone: List<(RvAuthTask<T>) -> Unit>
        synchronized(this) {
        // Later calls are ignored, so the first outcome wins.
        if (finished) return
        finished = true
        isSuccessful = succeeded
        result = v
        exception = e
        // Copy then clear so listeners run outside the lock and each one runs once.
        toOk = ok.toList(); ok.clear()
        toBad = bad.toList(); bad.clear()
        toDone = done.toList(); done.clear()
        }
        deliver {
            if (succeeded) toOk.forEach { if (v != null) it(v) } else toBad.forEach { it(e ?: RvAuthException("failed")) }
            toDone.forEach { it(this) }
        }
    }

    private fun deliver(fn: () -> Unit) {
        // Runs inline when already on the main thread, otherwise posts there.
        if (Looper.myLooper() == Looper.getMainLooper()) fn() else main.post(fn)
    }
}
