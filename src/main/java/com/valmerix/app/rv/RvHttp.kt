package com.valmerix.app.rv

import android.os.Handler
import android.os.Looper
import com.valmerix.app.UploadPhotoTask
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import java.util.concurrent.Executors

/**
 * HTTP client of the app's server. Every call blocks and returns a [Resp]; a network failure is
 * Resp(0, "", e). Paths resolve against [baseUrl]: a full URL is used as is, "/x" is under the
 * server's root and any other path is a database path under /db/.
 */
object RvHttp {

    class Resp(val code: Int, val body: String, val err: Exception?) {
        val ok: Boolean get() = code in 200..299
    }

    /** The server's base URL: the setting `valmerix.server` (a system property), else this machine. */
    @Volatile var baseUrl: String = System.getProperty("valmerix.server") ?: "https://localhost:8443"

    /** Session token, sent as `Authorization: Bearer`. */
    @Volatile var authToken: String? = null
        @JvmName("setAuthTokenValue") set

    @Volatile private var diagErr: ((String) -> Unit)? = null

    private val main by lazy { Handler(Looper.getMainLooper()) }
    // One thread: the app's requests reach the server, and their results come back, in the order made.
    internal val pool = Executors.newSingleThreadExecutor { r -> Thread(r, "rv-http").apply { isDaemon = true } }

    fun setAuthToken(token: String?) { authToken = token }

    /** [hook] receives the message of every failed request. */
    fun setDiagErr(hook: (String) -> Unit) { diagErr = hook }

    /** The WebSocket address of the server, e.g. wss://host:port. */
    fun wsBase(): String = baseUrl.trimEnd('/').replaceFirst("https://", "wss://").replaceFirst("http://", "ws://")

    fun get(path: String): Resp = request("GET", path, null)
    fun post(path: String, body: String): Resp = request("POST", path, body)
    fun put(path: String, body: String): Resp = request("PUT", path, body)
    fun patch(path: String, body: String): Resp = request("PATCH", path, body)
    fun delete(path: String): Resp = request("DELETE", path, null)
    fun postJson(url: String, body: String): Resp = request("POST", url, body)

    fun url(path: String): String = when {
        path.startsWith("http") -> path
        path.startsWith("/") -> baseUrl.trimEnd('/') + path
        else -> baseUrl.trimEnd('/') + "/db/" + path
    }

    fun request(method: String, path: String, body: String?): Resp =
        send(method, path, body?.toByteArray(Charsets.UTF_8), "application/json; charset=utf-8")

    /** Multipart form upload of one file field. */
    fun uploadMultipart(path: String, field: String, filename: String, bytes: ByteArray, mime: String): Resp {
        val boundary = "rv" + UUID.randomUUID().toString().replace("-", "")
        val out = ByteArrayOutputStream()
        out.write(("--$boundary\r\nContent-Disposition: form-data; name=\"$field\"; filename=\"$filename\"\r\n" +
            "Content-Type: $mime\r\n\r\n").toByteArray(Charsets.UTF_8))
        out.write(bytes)
        out.write("\r\n--$boundary--\r\n".toByteArray(Charsets.UTF_8))
        return send("POST", path, out.toByteArray(), "multipart/form-data; boundary=$boundary")
    }

    /** Uploads a profile photo and returns its URL; throws on failure. */
    fun uploadPhotoRequest(uid: String, bytes: ByteArray): String = UploadPhotoTask(uid, bytes)()

    private fun send(method: String, path: String, body: ByteArray?, type: String): Resp {
        val target = url(path)
        return try {
            val c = URL(target).openConnection() as HttpURLConnection
            c.connectTimeout = 10_000
            c.readTimeout = 30_000
            // HttpURLConnection refuses PATCH on some hosts: it travels as POST with an override.
            if (method == "PATCH") {
                c.requestMethod = "POST"
                c.setRequestProperty("X-HTTP-Method-Override", "PATCH")
            } else c.requestMethod = method
            authToken?.let { c.setRequestProperty("Authorization", "Bearer $it") }
            c.setRequestProperty("Accept", "application/json")
            if (body != null) {
                c.doOutput = true
                c.setRequestProperty("Content-Type", type)
                // Not streamed: on a JVM a streamed request loses the body of a 401 reply ({"error"}).
                c.outputStream.use { it.write(body) }
            }
            val code = c.responseCode
            val text = (if (code >= 400) c.errorStream else c.inputStream)?.let { readText(it) } ?: ""
            c.disconnect()
            if (code !in 200..299) diagErr?.invoke("$method $path -> $code")
            Resp(code, text, null)
        } catch (e: Exception) {
            diagErr?.invoke("$method $path -> ${e.message}")
            Resp(0, "", e)
        }
    }

    private fun readText(input: InputStream): String = input.use { it.readBytes().toString(Charsets.UTF_8) }

    /** Runs [work] off the main thread and hands its result to [done] on that worker thread. */
    fun <T> async(work: () -> T, done: (T) -> Unit) {
        pool.execute { done(work()) }
    }

    /** Runs [work] off the main thread; [onOk] or [onErr] then runs on the main thread. */
    fun <T> asyncResult(work: () -> T, onOk: (T) -> Unit, onErr: (Exception) -> Unit) {
        pool.execute {
            val r = try { work() } catch (e: Exception) { onMain { onErr(e) }; return@execute }
            onMain { onOk(r) }
        }
    }

    fun onMain(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block() else main.post(block)
    }
}
