// Stands in for the app's own server, which can't be had: one program serving HTTPS and WSS on one
// port of 127.0.0.1 (Jetty 12). At its start it makes, with the JDK's keytool, a self-signed
// certificate for localhost and 127.0.0.1 and a trust store holding it, which the app's JVM is
// given (WebSocketLite always speaks TLS and checks the host name). Routes: /db (JsonTree),
// /ws, /signal, /live (Sockets), /auth (Accounts), /economy and /wheel (Economy), /storage uploads
// served back under /media, /livekit and /rtc/turn (plain stand-ins for the LiveKit media server
// and a TURN server: a signed token and addresses, no media), /__probe (takes anything).
//
// Run: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=com.valmerix.stub.StubServer -Dstub.port=8443
package com.valmerix.stub

import com.valmerix.app.rv.RvJson
import org.eclipse.jetty.http.HttpHeader
import org.eclipse.jetty.http.UriCompliance
import org.eclipse.jetty.io.Content
import org.eclipse.jetty.server.Handler
import org.eclipse.jetty.server.HttpConfiguration
import org.eclipse.jetty.server.HttpConnectionFactory
import org.eclipse.jetty.server.Request
import org.eclipse.jetty.server.Response
import org.eclipse.jetty.server.SecureRequestCustomizer
import org.eclipse.jetty.server.Server
import org.eclipse.jetty.server.ServerConnector
import org.eclipse.jetty.server.SslConnectionFactory
import org.eclipse.jetty.util.Callback
import org.eclipse.jetty.util.ssl.SslContextFactory
import org.eclipse.jetty.util.thread.QueuedThreadPool
import org.eclipse.jetty.util.thread.ScheduledExecutorScheduler
import org.eclipse.jetty.websocket.server.WebSocketUpgradeHandler
import java.io.File
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.ByteBuffer
import java.nio.file.Files
import java.security.KeyStore
import java.security.SecureRandom
import java.time.Duration
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

/**
 * Each HTTP request passes through Routes to route, which turns a thrown Fail into a JSON error
 * carrying its code and turns any other exception into a 500. Except for /__probe, /media, /auth
 * and a GET of db/system/reservedNames, every request needs a token, taken from an Authorization
 * Bearer header or a token query parameter, that Accounts maps to a uid. Uploaded media and the
 * random HMAC secret are held only by this instance, so stored files and token signatures do not
 * carry over to a server started again.
 */
class StubServer private constructor(port: Int, dir: File) {
    val tree = JsonTree()
    val accounts = Accounts(tree)
    val economy = Economy(tree)
    val sockets = Sockets(tree)
    private val media = ConcurrentHashMap<String, Pair<String, ByteArray>>()
    private val secret = ByteArray(32).also { SecureRandom().nextBytes(it) }

    /** The trust store (PKCS12, password [PASSWORD]) that holds the server's certificate. */
    val trustStore: File = File(dir, "trust.p12")
    val port: Int
    val baseUrl: String

    private val jetty = Server(QueuedThreadPool().apply { name = "stub"; isDaemon = true }, ScheduledExecutorScheduler("stub-timer", true), null)

    init {
        val keyStore = File(dir, "server.p12")
        makeCertificate(keyStore, File(dir, "server.cer"))
        val tls = SslContextFactory.Server().apply {
            keyStorePath = keyStore.path; keyStoreType = "PKCS12"; keyStorePassword = PASSWORD
        }
        val http = HttpConfiguration().apply {
            addCustomizer(SecureRequestCustomizer(false, false, -1, false))
            uriCompliance = UriCompliance.UNSAFE
        }
        val connector = ServerConnector(jetty, SslConnectionFactory(tls, "http/1.1"), HttpConnectionFactory(http))
        connector.host = "127.0.0.1"
        connector.port = port
        jetty.addConnector(connector)
        jetty.handler = WebSocketUpgradeHandler.from(jetty) { c ->
            c.idleTimeout = Duration.ofHours(1)
            c.maxTextMessageSize = 64L shl 20
            c.maxBinaryMessageSize = 64L shl 20
            c.addMapping("/ws") { req, resp, cb -> peer(req, resp, cb) { uid -> sockets.dbPeer(uid) } }
            c.addMapping("/signal") { req, resp, cb -> peer(req, resp, cb) { uid -> sockets.signalPeer(uid, accounts.displayId(uid)) } }
            c.addMapping("/live") { req, resp, cb -> peer(req, resp, cb) { uid -> sockets.livePeer(uid, accounts.displayId(uid)) } }
        }.apply { handler = Routes() }
        tree.put(Economy.BANK, 5_000_000L)
        tree.put(Economy.INVITE_BANK, 100_000L)
        jetty.start()
        this.port = connector.localPort
        baseUrl = "https://127.0.0.1:${this.port}"
    }

    /** An SSLContext that trusts this server, for a client in this JVM. */
    fun sslContext(): SSLContext {
        val ks = KeyStore.getInstance("PKCS12").apply { trustStore.inputStream().use { load(it, PASSWORD.toCharArray()) } }
        val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(ks) }
        return SSLContext.getInstance("TLS").apply { init(null, tmf.trustManagers, null) }
    }

    fun stop() = jetty.stop()

    private fun makeCertificate(keyStore: File, cert: File) {
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        fun run(vararg args: String) {
            val p = ProcessBuilder(keytool, *args, "-storepass", PASSWORD, "-storetype", "PKCS12").redirectErrorStream(true).start()
            val out = p.inputStream.readBytes()
            check(p.waitFor() == 0) { "keytool failed: " + String(out) }
        }
        listOf(keyStore, cert, trustStore).forEach { it.delete() }
        listOf(keyStore.parentFile, keyStore, cert, trustStore).forEach { it.deleteOnExit() }
        run("-genkeypair", "-alias", "stub", "-keyalg", "EC", "-groupname", "secp256r1", "-validity", "3650",
            "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-keystore", keyStore.path, "-keypass", PASSWORD)
        run("-exportcert", "-alias", "stub", "-keystore", keyStore.path, "-file", cert.path)
        run("-importcert", "-noprompt", "-alias", "stub", "-file", cert.path, "-keystore", trustStore.path)
    }

    private fun token(req: Request): String? =
        req.headers.get(HttpHeader.AUTHORIZATION)?.removePrefix("Bearer ")?.trim() ?: Request.extractQueryParameters(req).getValue("token")

    /** A WebSocket for a signed-in user; others get 401. */
    private fun peer(req: Request, resp: Response, cb: Callback, make: (String) -> Peer): Any? {
        val uid = accounts.uidFor(token(req)) ?: run { resp.status = 401; cb.succeeded(); return null }
        return make(uid)
    }

    private class Reply(val code: Int, val bytes: ByteArray, val type: String = "application/json; charset=utf-8")

    private fun json(v: Any?, code: Int = 200) = Reply(code, RvJson.stringify(v).toByteArray())

    private inner class Routes : Handler.Abstract() {
        override fun handle(req: Request, resp: Response, cb: Callback): Boolean {
            val out = try {
                route(req)
            } catch (e: Fail) {
                json(mapOf("error" to e.message), e.code)
            } catch (e: Exception) {
                json(mapOf("error" to (e.message ?: e.toString())), 500)
            }
            resp.status = out.code
            resp.headers.put(HttpHeader.CONTENT_TYPE, out.type)
            resp.write(true, ByteBuffer.wrap(out.bytes), cb)
            return true
        }
    }

    private fun route(req: Request): Reply {
        val method = req.headers.get("X-HTTP-Method-Override") ?: req.method
        val raw = req.httpURI.path.split('/').filter { it.isNotEmpty() }
        val segs = raw.map { URLDecoder.decode(it, "UTF-8") }
        val query = req.httpURI.query
        val body = Content.Source.asInputStream(req).readBytes()
        fun obj(): Map<*, *> = try { RvJson.parse(String(body, Charsets.UTF_8)) as Map<*, *> } catch (_: Exception) { throw Fail(400, "a JSON object is required") }
        val head = segs.firstOrNull() ?: ""
        when (head) {
            "__probe" -> return json(mapOf("ok" to true))
            "media" -> return media[segs.drop(1).joinToString("/")]?.let { Reply(200, it.second, it.first) } ?: json(mapOf("error" to "not found"), 404)
            "auth" -> return json(accounts.handle(segs.drop(1).joinToString("/"), if (method == "GET") emptyMap<String, Any?>() else obj(), token(req)))
        }
        val uid = accounts.uidFor(token(req))
        val open = method == "GET" && segs == listOf("db", "system", "reservedNames")
        if (uid == null && !open) throw Fail(401, "unauthorized")
        return when (head) {
            "db" -> db(method, segs.drop(1), query, body)
            "storage" -> json(upload(segs.getOrElse(1) { "" }, req.headers.get(HttpHeader.CONTENT_TYPE), body))
            "economy", "wheel" -> json(economy.handle(uid!!, segs.drop(if (head == "economy") 1 else 0).joinToString("/"), if (method == "GET") emptyMap<String, Any?>() else obj()))
            "agentSendCoins" -> json(economy.handle(uid!!, "agent/transfer", obj()))
            "livekit" -> json(if (segs.getOrNull(1) == "config") mapOf("forceOnly" to false) else livekit(uid!!, params(query)["roomId"] ?: throw Fail(400, "roomId is required")))
            "rtc" -> json(turn(uid!!))
            else -> throw Fail(404, "no such endpoint")
        }
    }

    private fun params(query: String?): Map<String, String> = (query ?: "").split('&').filter { it.isNotEmpty() }.associate {
        val k = it.substringBefore('=')
        URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
    }

    private fun db(method: String, segs: List<String>, query: String?, body: ByteArray): Reply {
        val path = segs.joinToString("/")
        fun value(): Any? = try { RvJson.parse(String(body, Charsets.UTF_8)) } catch (_: Exception) { throw Fail(400, "invalid JSON") }
        return when {
            method == "GET" -> json(mapOf("path" to path, "data" to read(path, query)))
            method == "POST" && path == "batch" -> {
                val paths = ((value() as? Map<*, *>)?.get("paths") as? List<*>).orEmpty().map { it.toString() }
                json(mapOf("results" to paths.associateWith { p ->
                    mapOf("status" to 200, "data" to read(JsonTree.segs(p.substringBefore('?')).joinToString("/"), p.substringAfter('?', "")))
                }))
            }
            method == "POST" && segs.lastOrNull() == "txn" -> {
                val m = value() as? Map<*, *> ?: throw Fail(400, "a JSON object is required")
                val (ok, data) = tree.compareAndSet(segs.dropLast(1).joinToString("/"), m["set"], m["prev"])
                json(mapOf("committed" to ok, "data" to data))
            }
            method == "PUT" -> json(mapOf("path" to path, "data" to guard(path, value()).let { v -> tree.put(path, keepOwned(segs, v)) }))
            method == "PATCH" -> {
                val m = value() as? Map<*, *> ?: throw Fail(400, "a JSON object is required")
                val update = m.entries.associate { (k, v) -> k.toString() to v }
                update.forEach { (k, v) -> guard(JsonTree.segs("$path/$k").joinToString("/"), v) }
                tree.update(path, update)
                json(mapOf("path" to path, "ok" to true))
            }
            method == "DELETE" -> json(mapOf("path" to path, "data" to tree.put(path, null)))
            else -> throw Fail(405, "method not allowed")
        }
    }

    /** GET of [path] under a REST query, or under RvRealtime's poller key that it sends in place of one. */
    private fun read(path: String, query: String?): Any? {
        val q = params(query).toMutableMap()
        q.keys.firstOrNull { '|' in it }?.let { q.remove(it); q.putAll(pollerQuery(it, path)) }
        return tree.query(path, q)
    }

    /**
     * The poller's key reads orderByChild less its first letter ("ull" for none), orderByKey,
     * orderByValue, limitToFirst, limitToLast, startAt, endAt and equalTo, "|"-separated and raw.
     */
    private fun pollerQuery(spec: String, path: String): Map<String, String> {
        val f = spec.split('|')
        if (f.size < 8) return emptyMap()
        val q = LinkedHashMap<String, String>()
        if (f[0] != "ull") {
            val names = (tree.get(path) as? Map<*, *>)?.values?.flatMap { (it as? Map<*, *>)?.keys.orEmpty() }.orEmpty()
            q["orderBy"] = names.map { it.toString() }.firstOrNull { it.length == f[0].length + 1 && it.endsWith(f[0]) } ?: f[0]
        }
        if (f[1] == "true") q["orderBy"] = "\$key"
        if (f[2] == "true") q["orderBy"] = "\$value"
        listOf("limitToFirst", "limitToLast", "startAt", "endAt", "equalTo").forEachIndexed { i, k ->
            val v = f[i + 3]
            if (v != "null") q[k] = if (i < 2) v else RvJson.stringify(JsonTree.jsonOrText(v))
        }
        return q
    }

    /** Names listed at system/reservedNames (compared trimmed, spaces collapsed, lower case) can't be taken. */
    private fun guard(path: String, v: Any?): Any? {
        val s = JsonTree.segs(path)
        val name = when {
            s.size == 2 && s[0] == "users" -> (v as? Map<*, *>)?.get("name")
            s.size == 3 && s[0] == "users" && s[2] == "name" -> v
            else -> null
        } as? String ?: return v
        fun norm(x: Any?) = x.toString().trim().replace(Regex("\\s+"), " ").lowercase()
        val reserved = when (val r = tree.get("system/reservedNames")) { is Map<*, *> -> r.values; is List<*> -> r; else -> emptyList() }
        if (reserved.any { it != null && norm(it) == norm(name) }) throw Fail(403, "reserved_name")
        return v
    }

    /** A PUT of a whole users/{uid} keeps the server-assigned displayId. */
    private fun keepOwned(segs: List<String>, v: Any?): Any? {
        if (segs.size != 2 || segs[0] != "users" || v !is Map<*, *> || v.containsKey("displayId")) return v
        val did = tree.get("users/${segs[1]}/displayId") ?: return v
        return LinkedHashMap<Any?, Any?>(v).apply { put("displayId", did) }
    }

    /** One multipart part named "file", kept under /media/{bucket}/{its file name}. */
    private fun upload(bucket: String, type: String?, body: ByteArray): Map<String, Any?> {
        val boundary = Regex("boundary=\"?([^\";]+)").find(type ?: "")?.groupValues?.get(1) ?: throw Fail(400, "multipart body required")
        val text = String(body, Charsets.ISO_8859_1)
        for (part in text.split("--$boundary")) {
            val headEnd = part.indexOf("\r\n\r\n")
            if (headEnd < 0) continue
            val head = String(part.substring(0, headEnd).toByteArray(Charsets.ISO_8859_1), Charsets.UTF_8)
            if (!Regex("name=\"file\"").containsMatchIn(head)) continue
            val name = (Regex("filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: "")
                .substringAfterLast('/').substringAfterLast('\\').ifEmpty { "file" + System.nanoTime() }
            val mime = Regex("(?i)content-type:\\s*([^\r\n]+)").find(head)?.groupValues?.get(1)?.trim() ?: "application/octet-stream"
            media["$bucket/$name"] = mime to part.substring(headEnd + 4).removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
            return mapOf("url" to "/media/$bucket/" + URLEncoder.encode(name, "UTF-8"))
        }
        throw Fail(400, "no file part")
    }

    private fun b64(b: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(b)

    private fun hmac(alg: String, text: String) = Mac.getInstance(alg).apply { init(SecretKeySpec(secret, alg)) }.doFinal(text.toByteArray())

    /** A LiveKit-style access token (HS256) for the room; no LiveKit server runs behind the URL. */
    private fun livekit(uid: String, room: String): Map<String, Any?> {
        val did = accounts.displayId(uid)
        val claims = mapOf("iss" to "stub", "sub" to did, "name" to did, "exp" to System.currentTimeMillis() / 1000 + 6 * 3600,
            "video" to mapOf("room" to room, "roomJoin" to true, "canPublish" to true, "canSubscribe" to true))
        val unsigned = b64("""{"alg":"HS256","typ":"JWT"}""".toByteArray()) + "." + b64(RvJson.stringify(claims).toByteArray())
        return mapOf("token" to unsigned + "." + b64(hmac("HmacSHA256", unsigned)), "url" to "wss://127.0.0.1:$port/livekit")
    }

    /** TURN credentials in coturn's use-auth-secret form; no TURN server runs at the address. */
    private fun turn(uid: String): Map<String, Any?> {
        val user = "${System.currentTimeMillis() / 1000 + 86400}:$uid"
        return mapOf("turnUrls" to listOf("turn:127.0.0.1:3478?transport=udp"), "stunUrls" to listOf("stun:127.0.0.1:3478"),
            "username" to user, "credential" to Base64.getEncoder().encodeToString(hmac("HmacSHA1", user)))
    }

    companion object {
        const val PASSWORD = "valmerix-stub"

        @Volatile private var shared: StubServer? = null

        /** The one server of this JVM, started on a free port at the first call. */
        @JvmStatic @Synchronized
        fun shared(): StubServer = shared ?: start(0).also { shared = it }

        /** Starts a server on [port] (0: a free one), its certificate in [dir]. */
        @JvmStatic
        fun start(port: Int, dir: File = Files.createTempDirectory("valmerix-stub").toFile()) = StubServer(port, dir.apply { mkdirs() })

        /** Prints the base URL, then how to make the app's JVM trust the server; serves until stopped. */
        @JvmStatic
        fun main(args: Array<String>) {
            val s = start(Integer.getInteger("stub.port", 8443), System.getProperty("stub.dir")?.let(::File) ?: Files.createTempDirectory("valmerix-stub").toFile())
            println(s.baseUrl)
            println("App JVM: -Dvalmerix.server=${s.baseUrl} -Djavax.net.ssl.trustStore=${s.trustStore.absolutePath} " +
                "-Djavax.net.ssl.trustStoreType=PKCS12 -Djavax.net.ssl.trustStorePassword=$PASSWORD")
            s.jetty.join()
        }
    }
}
