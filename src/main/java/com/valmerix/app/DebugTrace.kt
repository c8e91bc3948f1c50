/*
 * Records diagnostic breadcrumbs and writes them under the appCrash node of the RvDatabase
 * reference, so they can still be read after the process dies. init must run first. It stores the
 * SharedPreferences, reports the previous session's final mark as "prev", and starts two daemon
 * threads: one reads the platform's record of earlier process exits after a 3-second delay, and
 * the other dumps logcat buffers. mark saves the newest line to preferences synchronously so the
 * next init can recover it, and it limits how often lines go to the database. Every database write
 * swallows its failures.
 */
package com.valmerix.app

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import com.valmerix.rvdb.RvDatabase
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * تتبّع تشخيصي يدفع لقاعدة البيانات (مسار appCrash) فيبقى بعد الـ crash.
 */
object DebugTrace {

    private const val PREFS = "dbg_trace"
    private var prefs: SharedPreferences? = null
    private val fmt = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)
    /**
     * Volatile so that mark calls on any thread see the latest push time, which limits routine
     * pushes to one per 500 ms.
     */
    @Volatile private var lastPush = 0L

    fun init(ctx: Context) {
        prefs = ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val now = "${now()} | boot"
        val prev = prefs?.getString("last", null)
        // At this point "last" still holds the final mark of the previous run, because it is
        // overwritten only after this read.
        if (!prev.isNullOrEmpty()) push("prev", prev)
        // commit writes synchronously, so the boot line is on disk even if the process dies right
        // after.
        prefs?.edit()?.putString("last", now)?.commit()
        push("boot", now)
        Thread {
            try { Thread.sleep(3000) } catch (_: Throwable) {}
            try { readLastExit(ctx) } catch (_: Throwable) {}
        }.apply { isDaemon = true }.start()
        // التقاط لوج السشن: logcat crash + logcat عام
        Thread { captureLogcat() }.apply { isDaemon = true }.start()
    }

    /** يلتقط لوج البوت (الكراش + التشغيل) ويدفعه لقاعدة البيانات. */
    private fun captureLogcat() {
        capture(arrayOf("-b", "crash", "-d", "-v", "threadtime"), "crash")
        capture(arrayOf("-d", "-t", "3000", "-v", "threadtime"), "logcat")
    }

    private fun capture(args: Array<String>, key: String) {
        try {
            val cmd = ArrayList<String>().apply { add("/system/bin/logcat"); addAll(args) }
            val p = ProcessBuilder(cmd).redirectErrorStream(true).start()
            var out = p.inputStream.bufferedReader().readText()
            p.waitFor()
            // Keeps only the final 20000 characters, which are the newest log lines.
            if (out.length > 20000) out = out.substring(out.length - 20000)
            if (out.isNotBlank()) push(key, out)
        } catch (_: Throwable) {}
    }

    /**
     * يقرأ آخر خروج مسجّل لعملية سابقة + الـ trace المرتبط به،
     * ويدفعه لـ appCrash/exit (ومعه قائمة كل الأحداث في appCrash/exitlist).
     */
    private fun readLastExit(ctx: Context) {
        // Historical exit reasons are only available from API 30, and the method is reached by
        // reflection.
        if (Build.VERSION.SDK_INT < 30) return
        val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) ?: return
        val list = am.javaClass
            .getMethod("getHistoricalProcessExitReasons", String::class.java, Int::class.java, Int::class.java)
            .invoke(am, ctx.packageName, 0, 10) as? List<*> ?: return
        val myPid = android.os.Process.myPid()
        // سجّل كل الأحداث + اختر الموت القبل (بدل الحالي)
        val sb = StringBuilder()
        var latest: Any? = null
        var latestTs = Long.MIN_VALUE
        for ((i, r) in list.withIndex()) {
            r ?: continue
            val c = r.javaClass
            val pid = (c.getMethod("getPid").invoke(r) as? Int) ?: -1
            val ts = (c.getMethod("getTimestamp").invoke(r) as? Long) ?: 0L
            val reason = runCatching { c.getMethod("getReason").invoke(r) }.getOrNull()
            val desc = runCatching { c.getMethod("getDescription").invoke(r) }.getOrNull()
            // Opens the trace stream only to record whether one exists, then closes it straight
            // away.
            val hasTrace = traceStream(r)?.let { s -> runCatching { s.close() }; true } ?: false
            sb.append("#").append(i).append(" pid=").append(myPid).append("/").append(pid)
                .append(" cur=").append(pid == myPid).append(" reason=").append(reasonName(reason))
                .append(" trace=").append(hasTrace).append(" desc=").append(desc).append('\n')
            // Picks the newest exit whose pid differs from this process, so the current run's own
            // record is skipped. For example, with entries (pid 5, ts 100) and (pid 7, ts 200) and
            // myPid 7, the entry with ts 100 is chosen.
            if (pid != myPid && ts > latestTs) { latestTs = ts; latest = r }
        }
        push("exitlist", sb.toString())
        val r = latest ?: return
        val c = r.javaClass
        fun f(name: String) = runCatching { c.getMethod(name).invoke(r) }.getOrNull()

        val sb2 = StringBuilder()
        sb2.append("reason=").append(reasonName(f("getReason")))
        sb2.append(" ts=").append(f("getTimestamp"))
        sb2.append(" pss=").append(f("getPss")).append("KB rss=").append(f("getRss")).append("KB\n")
        sb2.append("desc=").append(f("getDescription") ?: "").append('\n')

        traceStream(r)?.let { ins ->
            runCatching {
                val buf = ByteArray(16384)
                var n = 0
                // Fills the 16384-byte buffer until it is full or the stream ends, so a longer
                // trace is cut at that size.
                while (n < buf.size) { val k = ins.read(buf, n, buf.size - n); if (k <= 0) break; n += k }
                if (n > 0) sb2.append(String(buf, 0, n, Charsets.UTF_8))
            }
            runCatching { ins.close() }
        }
        push("exit", sb2.toString())
    }

    private fun traceStream(r: Any): java.io.InputStream? =
        runCatching { r.javaClass.getMethod("getTraceInputStream").invoke(r) as? java.io.InputStream }.getOrNull()

    /**
     * Maps ApplicationExitInfo reason codes to their names. Unlisted codes print as "r" followed
     * by the raw value, for example 8 gives "r8" and null gives "rnull".
     */
    private fun reasonName(r: Any?) = when (r as? Int ?: -1) {
        0 -> "UNKNOWN"; 1 -> "EXIT_SELF"; 2 -> "SIGNALED"; 3 -> "LOW_MEMORY"
        4 -> "CRASH_JAVA"; 5 -> "CRASH_NATIVE"; 6 -> "ANR"; 7 -> "INIT_FAILURE"
        9 -> "RESOURCE"; 13 -> "OTHER"; 16 -> "PACKAGE_UPDATED"; else -> "r$r"
    }

    /** يحط نص (أول 3000 حرف) على مسار محدد في appCrash */
    fun dump(key: String, body: String) {
        // Keeps the first 3000 characters, unlike capture, which keeps the last 20000.
        push(key, if (body.length > 3000) body.substring(0, 3000) else body)
    }

    fun mark(tag: String) {
        val line = "${now()} | $tag | ${mem()}"
        // Before init, prefs is null and nothing is stored.
        runCatching { prefs?.edit()?.putString("last", line)?.commit() }
        val t = System.currentTimeMillis()
        // Tags containing "EXC" always push. Other tags push only if more than 500 ms have passed
        // since the last push. For example, marks at t, t+300 and t+600 push only the first and
        // the third.
        if (t - lastPush > 500 || tag.contains("EXC")) {
            lastPush = t
            push("trace", line)
        }
    }

    private fun push(key: String, value: String) {
        runCatching {
            // Each key maps to a single value, so a later push with the same key replaces the
            // earlier one.
            RvDatabase.getInstance().reference
                .child("appCrash").child(key).setValue(value)
        }
    }

    private fun now(): String = fmt.format(Date())

    private fun mem(): String {
        val rt = Runtime.getRuntime()
        val jm = (rt.totalMemory() - rt.freeMemory()) / (1024 * 1024)
        // Yields -1 if the native heap query throws.
        val nm = runCatching { android.os.Debug.getNativeHeapAllocatedSize() / (1024 * 1024) }.getOrDefault(-1L)
        return "j${jm}M n${nm}M"
    }
}
