/*
 * Captures uncaught exceptions as a small map: root-cause class and message, stack frames up to a
 * limit, thread name and time. The map is saved synchronously as JSON in shared preferences and
 * then uploaded to the appCrash/last node of the RV database. install must run first because it
 * sets prefs, and without it nothing is kept locally. The pending copy stays until
 * CrashReporterUploadSuccess clears it, so the next install retries the upload. Each upload
 * overwrites the same node.
 */
package com.valmerix.app

import android.app.Application
import android.content.Context
import android.content.SharedPreferences

import com.valmerix.rvdb.RvDatabase

import org.json.JSONObject

object CrashReporter {
    private const val TAG = "CrashReporter"
    private const val PATH = "appCrash/last" // خفيف: آخر كراش فقط
    private const val PREFS = "crash_prefs"
    private const val KEY_PENDING = "pending_crash"
    private const val MAX_FRAMES = 25
    private var prefs: SharedPreferences? = null

    // استدعِ مرة واحدة (مثلاً في Application.onCreate)
    fun install(app: Application) {
        prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // 1) لو عندنا كراش معلّق غير مرفوع (بعد كراش/إنهاء العملية) ارفعه أولاً
        try { flushPending() } catch (e: Throwable) {}
        // 2) سجّل handler: خزّن الكراش محلياً فوراً ثم ارفع عبر RV
        val prev = Thread.getDefaultUncaughtExceptionHandler()
        // The previously installed handler still runs after the local save, so existing crash
        // handling keeps working.
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            try { write(e) } catch (ignored: Throwable) {}
            prev?.uncaughtException(t, e)
        }
    }

    private fun buildPayload(e0: Throwable): HashMap<String, Any?> {
        val e = rootCause(e0)
        val frames = StringBuilder()
        var count = 0
        for (f in e.stackTrace) {
            // With a 100-frame trace, only frames 0 to 24 are kept.
            if (count >= MAX_FRAMES) break
            frames.append(f.className).append('.').append(f.methodName)
                .append(" : ").append(f.lineNumber).append('\n')
            count++
        }
        return hashMapOf(
            "error" to "${e.javaClass.name}: ${e.message ?: ""}",
            "stack" to frames.toString(),
            "thread" to (Thread.currentThread().name ?: "main"),
            "at" to System.currentTimeMillis()
        )
    }

    // يكتب محلياً فوراً (commit) + يحاول الرفع
    private fun write(e0: Throwable) {
        val data = buildPayload(e0)
        // تخزين محلي متزامن لا يفقد بإنهاء العملية
        try {
            val json = JSONObject(data as Map<*, *>).toString()
            // commit writes before returning, unlike apply, so the record is on disk even if the
            // process dies right after.
            prefs?.edit()?.putString(KEY_PENDING, json)?.commit()
        } catch (ignored: Throwable) {}
        upload(data)
    }

    private fun upload(data: Map<String, Any?>) {
        try {
            RvDatabase.getInstance().getReference().child(PATH).setValue(data)
                .addOnSuccessListener(CrashReporterUploadSuccess(data))
        } catch (ignored: Throwable) {
        }
    }

    private fun rootCause(t: Throwable): Throwable {
        var c = t
        var i = 0
        // Follows at most 10 cause links and stops on a cause that points to itself, so a cyclic
        // chain cannot loop forever.
        while (c.cause != null && c.cause !== c && i < 10) { c = c.cause!!; i++ }
        return c
    }

    private fun flushPending() {
        val p = prefs ?: return
        val raw = p.getString(KEY_PENDING, null) ?: return
        val data = HashMap<String, Any?>()
        val obj = JSONObject(raw)
        val keys = obj.keys()
        while (keys.hasNext()) { val k = keys.next(); data[k] = obj.get(k) }
        upload(data)
    }

    internal fun clearPending() {
        runCatching { prefs?.edit()?.remove(KEY_PENDING)?.apply() }
    }
}
