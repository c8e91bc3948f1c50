// Stands in for the accounts of the app's server (which can't be had): /auth/register, login, me,
// google and phone request/verify. Passwords are kept as salted PBKDF2 hashes, sessions as random
// tokens that never expire. Google's token check and the SMS are plain stand-ins: an id token is
// taken as Google's without its signature being checked (a JWT whose payload carries "sub" and,
// optionally, "email", "name", "picture"), and the phone code is printed instead of sent (and
// readable in-process through [phoneCode]). Each new account gets a unique 7-digit displayId,
// written to users/{uid}/displayId.
package com.valmerix.stub

import com.valmerix.app.rv.RvJson
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

class Accounts(private val tree: JsonTree) {
    private class Account(val uid: String, val displayId: String) {
        var email: String? = null
        var hash: String? = null
        var google: String? = null
        var phone: String? = null
    }

    private val accounts = ConcurrentHashMap<String, Account>()
    private val tokens = ConcurrentHashMap<String, String>()
    private val codes = ConcurrentHashMap<String, Pair<String, Long>>()
    private val rnd = SecureRandom()

    fun uidFor(token: String?): String? = token?.let { tokens[it] }

    fun displayId(uid: String): String = accounts[uid]?.displayId ?: uid

    /** The last code sent to [phone] that is still unused. */
    fun phoneCode(phone: String): String? = codes[phone]?.first

    fun handle(op: String, body: Map<*, *>, token: String?): Map<String, Any?> = when (op) {
        "register" -> {
            val email = email(body)
            val password = body["password"] as? String ?: ""
            if (password.length < 6) throw Fail(400, "password must have at least 6 characters")
            val a = synchronized(accounts) {
                if (accounts.values.any { it.email == email }) throw Fail(409, "email already in use")
                create { it.email = email; it.hash = hash(password, salt()) }
            }
            session(a, true)
        }
        "login" -> {
            val email = email(body)
            val a = accounts.values.firstOrNull { it.email == email }
            val h = a?.hash
            if (h == null || hash(body["password"] as? String ?: "", h.substringBefore('$')) != h) throw Fail(401, "wrong email or password")
            session(a, false)
        }
        "me" -> {
            val a = uidFor(token)?.let { accounts[it] } ?: throw Fail(401, "unauthorized")
            mapOf("user" to user(a))
        }
        "google" -> {
            val claims = try {
                val part = (body["idToken"] as String).split('.')[1]
                RvJson.parse(String(Base64.getUrlDecoder().decode(part.trimEnd('=')))) as Map<*, *>
            } catch (_: Exception) { throw Fail(401, "invalid Google id token") }
            val sub = claims["sub"]?.toString() ?: throw Fail(401, "invalid Google id token")
            synchronized(accounts) {
                val old = accounts.values.firstOrNull { it.google == sub }
                val a = old ?: create { it.google = sub; it.email = (claims["email"] as? String)?.lowercase() }
                if (old == null) {
                    claims["name"]?.let { tree.put("users/${a.uid}/name", it) }
                    claims["picture"]?.let { tree.put("users/${a.uid}/photoUrl", it) }
                }
                session(a, old == null)
            }
        }
        "phone/request" -> {
            val phone = phone(body)
            val code = (100000 + rnd.nextInt(900000)).toString()
            codes[phone] = code to System.currentTimeMillis() + 10 * 60_000
            println("[stub server] SMS code for $phone: $code")
            mapOf("ok" to true, "sent" to true)
        }
        "phone/verify" -> {
            val phone = phone(body)
            val sent = codes[phone]
            if (sent == null || sent.second < System.currentTimeMillis() || sent.first != body["code"]?.toString()?.trim()) throw Fail(401, "wrong code")
            codes.remove(phone)
            synchronized(accounts) {
                val old = accounts.values.firstOrNull { it.phone == phone }
                session(old ?: create { it.phone = phone }, old == null)
            }
        }
        else -> throw Fail(404, "no such endpoint")
    }

    private fun email(body: Map<*, *>): String =
        (body["email"] as? String)?.trim()?.lowercase()?.takeIf { '@' in it } ?: throw Fail(400, "a valid email is required")

    private fun phone(body: Map<*, *>): String =
        (body["phone"] as? String)?.takeIf { Regex("\\+\\d{8,15}").matches(it) } ?: throw Fail(400, "invalid phone number")

    private fun create(init: (Account) -> Unit): Account {
        val uid = (1..28).map { ALNUM[rnd.nextInt(ALNUM.length)] }.joinToString("")
        var did: String
        do { did = (1_000_000 + rnd.nextInt(9_000_000)).toString() } while (accounts.values.any { it.displayId == did })
        val a = Account(uid, did).also(init)
        accounts[uid] = a
        tree.update("users/$uid", linkedMapOf("displayId" to did, "email" to a.email, "phone" to a.phone))
        return a
    }

    private fun session(a: Account, isNew: Boolean): Map<String, Any?> {
        val token = ByteArray(24).also { rnd.nextBytes(it) }.joinToString("") { "%02x".format(it) }
        tokens[token] = a.uid
        return mapOf("token" to token, "user" to user(a), "newUser" to isNew)
    }

    private fun user(a: Account): Map<String, Any?> {
        val u = tree.get("users/${a.uid}") as? Map<*, *> ?: emptyMap<String, Any?>()
        return linkedMapOf("uid" to a.uid, "displayId" to a.displayId, "email" to a.email, "name" to u["name"],
            "role" to u["role"], "photoUrl" to (u["photoUrl"] ?: u["image"]), "phone" to a.phone)
    }

    private fun salt(): String = Base64.getEncoder().encodeToString(ByteArray(16).also { rnd.nextBytes(it) })

    private fun hash(password: String, salt: String): String {
        val spec = PBEKeySpec(password.toCharArray(), salt.toByteArray(), 20_000, 256)
        val key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        return salt + "$" + Base64.getEncoder().encodeToString(key)
    }

    private companion object {
        const val ALNUM = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
    }
}

/** A refused request: its status and the text sent back as {"error": …}. */
class Fail(val code: Int, message: String) : Exception(message)
