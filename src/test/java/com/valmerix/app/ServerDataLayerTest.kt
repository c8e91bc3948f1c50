/*
 * Tests run the app's auth, realtime database, storage and game-economy calls against the server
 * that TestServer runs, and every test signs up a user first. TestServer.put and get read and
 * write the server directly, either to check what the client wrote or to change data behind the
 * client's back. The result, await and reply helpers block until a task, a condition or a callback
 * finishes, so each assertion sees settled state. Signing out after each test keeps a session from
 * leaking into the next one.
 */
package com.valmerix.app

import com.valmerix.app.TestServer.await
import com.valmerix.app.TestServer.reply
import com.valmerix.app.TestServer.result
import com.valmerix.app.rv.GameEconomyApi
import com.valmerix.app.rv.RvAuthStore
import com.valmerix.rvauth.RvAuth
import com.valmerix.rvauth.RvAuthCore
import com.valmerix.rvdb.DataSnapshot
import com.valmerix.rvdb.DatabaseError
import com.valmerix.rvdb.RvDatabase
import com.valmerix.rvdb.RvRealtime
import com.valmerix.rvdb.ServerValue
import com.valmerix.rvdb.Transaction
import com.valmerix.rvdb.ValueEventListener
import com.valmerix.rvstorage.RvStorage
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import java.net.URL
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

/** The app's data layer (RvAuth, RvDatabase, RvStorage, GameEconomyApi) against the server's stand-in. */
@RunWith(ServerTestRunner::class)
class ServerDataLayerTest {
    /**
     * The nanoTime-based id makes every path, email and file name unique to one test instance, so
     * data left on the server by other tests or runs is never read back.
     */
    private val id = "t" + System.nanoTime()
    private val db get() = RvDatabase.getInstance()

    @After fun signOut() = TestServer.signOut()

    @Test fun registerSignOutSignInAndAWrongPasswordRefused() {
        val email = "$id@test.local"
        val user = TestServer.signUp(email, "secret1")
        assertEquals(user.uid, RvAuth.getInstance().currentUser?.uid)
        // After sign-up the store must hold a display id of exactly seven digits.
        assertTrue(RvAuthStore.displayId()!!.matches(Regex("\\d{7}")))
        TestServer.signOut()
        assertNull(RvAuth.getInstance().currentUser)
        // Signing out clears the stored token as well as the current user.
        assertNull(RvAuthStore.token())
        val wrong = RvAuth.getInstance().signInWithEmailAndPassword(email, "secret2")
        // The refused sign-in fails asynchronously, so this waits for the exception before
        // checking its message.
        await { wrong.exception != null }
        assertEquals("wrong email or password", wrong.exception?.message)
        assertEquals(user.uid, TestServer.signIn(email, "secret1").uid)
    }

    @Test fun restoreConfirmsTheStoredSessionThroughAuthMe() {
        val user = TestServer.signUp()
        // The current token is stored again with only the uid and null for the other fields, so
        // the email the wait looks for can appear only once the rebuilt core has restored the
        // session.
        RvAuthStore.save(RvAuthStore.token(), user.uid, null, null, null)
        RvAuthCore.create()
        await { RvAuth.getInstance().currentUser?.email == user.email }
        // A forged token must end with both the stored token and the current user cleared, not
        // with a half-restored session.
        RvAuthStore.save("forged", user.uid, null, null, null)
        RvAuthCore.create()
        await { RvAuthStore.token() == null && RvAuth.getInstance().currentUser == null }
    }

    @Test fun setGetAndChildQueries() {
        TestServer.signUp()
        val ref = db.getReference("q/$id")
        // The Int values written here come back as Long, which is why 1L is expected below.
        result(ref.setValue(mapOf("a" to mapOf("n" to "x", "s" to 3), "b" to mapOf("n" to "y", "s" to 1), "c" to mapOf("n" to "x", "s" to 2))))
        assertEquals(mapOf("n" to "y", "s" to 1L), result(ref.child("b").get())!!.value)
        // Only a and c have n equal to "x", and they come back in key order.
        assertEquals(listOf("a", "c"), result(ref.orderByChild("n").equalTo("x").get())!!.children.map { it.key })
        // Ordered by s, the children are b=1, c=2 and a=3, and limitToLast(2) keeps c and a in
        // ascending order.
        assertEquals(listOf("c", "a"), result(ref.orderByChild("s").limitToLast(2).get())!!.children.map { it.key })
        // Listeners on one path: the one with a query gets its result, the plain one the whole node.
        val whole = CopyOnWriteArrayList<List<String?>>(); val last = CopyOnWriteArrayList<List<String?>>()
        fun keys(into: MutableList<List<String?>>) = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) { into.add(snapshot.children.map { it.key }) }
            override fun onCancelled(error: DatabaseError) {}
        }
        // The query on s with limitToLast(1) should deliver only a (s=3), while the plain listener
        // on the same path gets all three keys.
        val plain = keys(whole); val limited = keys(last); val query = ref.orderByChild("s").limitToLast(1)
        ref.addValueEventListener(plain); query.addValueEventListener(limited)
        await(20_000) { last.lastOrNull() == listOf("a") }
        assertEquals(listOf("a", "b", "c"), whole.last())
        ref.removeEventListener(plain); query.removeEventListener(limited)
    }

    @Test fun updateChildrenWritesSeveralPaths() {
        TestServer.signUp()
        TestServer.put("m/$id/old", 1)
        // Paths are relative to the root: null deletes old, so m/$id ends as just a, and n/$id/b/c
        // creates its parent nodes.
        result(db.reference.updateChildren(mapOf("m/$id/a" to 1, "n/$id/b/c" to "x", "m/$id/old" to null)))
        assertEquals(mapOf("a" to 1L), TestServer.get("m/$id"))
        assertEquals("x", TestServer.get("n/$id/b/c"))
    }

    @Test fun oneClientsWritesReachTheServerAndAnswerInTheOrderMade() {
        TestServer.signUp()
        val ref = db.getReference("o/$id")
        val answered = ArrayList<Int>()
        // All 40 writes are fired without waiting. A final value of 40 and success callbacks in
        // 1..40 order show they were sent and answered in the order they were made.
        val tasks = (1..40).map { n -> ref.setValue(n).addOnSuccessListener { answered.add(n) } }
        await(10_000) { tasks.all { it.isComplete } }
        assertEquals(40L, TestServer.get("o/$id"))
        assertEquals((1..40).toList(), answered)
    }

    @Test fun transactionsOfTwoWritersBothCount() {
        TestServer.signUp()
        TestServer.put("c/$id", 0)
        val ref = db.getReference("c/$id")
        val aCalls = AtomicInteger()
        // On the first call the server value moves from 0 to 10 before the client commits 1. The
        // commit conflicts, so the handler runs again on 10, which gives 11 and a call count of 2.
        val a = ref.runTransaction({ d ->
            // another client's +10 lands between this first read and its commit
            if (aCalls.getAndIncrement() == 0) TestServer.put("c/$id", (TestServer.get("c/$id") as Long) + 10)
            d.value = (d.value as Long) + 1
            Transaction.success(d)
        })
        assertEquals(11L, result(a)!!.value)
        assertEquals(2, aCalls.get())
        assertEquals(11L, TestServer.get("c/$id"))
    }

    @Test fun serverTimestampAndIncrement() {
        TestServer.signUp()
        val ref = db.getReference("sv/$id")
        val before = System.currentTimeMillis()
        // TIMESTAMP is filled in by the server, so it is checked against the local clock window
        // around the write.
        result(ref.setValue(mapOf("at" to ServerValue.TIMESTAMP, "n" to 5)))
        // n goes from 5 to 5+3=8, while m did not exist, so increment(2) leaves it at 2.
        result(ref.child("n").setValue(ServerValue.increment(3)))
        result(ref.updateChildren(mapOf("m" to ServerValue.increment(2))))
        val v = TestServer.get("sv/$id") as Map<*, *>
        assertTrue(v["at"] as Long in before..System.currentTimeMillis())
        assertEquals(8L, v["n"])
        assertEquals(2L, v["m"])
    }

    @Test fun valueListenerReceivesAChangePushedOverTheSocket() {
        TestServer.signUp()
        val path = "live/$id"
        TestServer.put(path, mapOf("v" to "a"))
        val seen = CopyOnWriteArrayList<Any?>()
        val listener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) { seen.add(snapshot.value) }
            override fun onCancelled(error: DatabaseError) {}
        }
        val ref = db.getReference(path)
        ref.addValueEventListener(listener)
        // The wait covers both the first snapshot and the server's record of the subscription, so
        // the change below cannot arrive before the socket listens for it.
        await(10_000) { seen.isNotEmpty() && TestServer.subscribed(path) }
        // The poll re-reads every 8 s: a wait of 3 s is met by the socket's push.
        TestServer.put("$path/v", "b")
        await(3_000) { seen.last() == mapOf("v" to "b") }
        ref.removeEventListener(listener)
    }

    @Test fun onDisconnectWritesWhenTheSocketClosesNotBefore() {
        TestServer.signUp()
        val ref = db.getReference("members/$id")
        result(ref.setValue("here"))
        val listener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {}
            override fun onCancelled(error: DatabaseError) {}
        }
        ref.addValueEventListener(listener)
        await(10_000) { TestServer.subscribed("members/$id") }
        result(ref.onDisconnect().removeValue())
        // The pause gives a premature onDisconnect removal time to show up, so the assertion can
        // catch it.
        Thread.sleep(300)
        assertEquals("here", TestServer.get("members/$id"))
        // A new session's token makes the realtime socket reconnect: the old socket closes.
        TestServer.signUp()
        // The new token makes the socket reconnect, and closing the old socket is what triggers
        // the queued removal.
        RvRealtime.onTokenChanged()
        await { TestServer.get("members/$id") == null }
        ref.removeEventListener(listener)
    }

    @Test fun uploadIsServedAtItsDownloadUrl() {
        TestServer.signUp()
        // The byte pattern is non-trivial, so the download's exact bytes can be compared with what
        // was uploaded.
        val bytes = ByteArray(5000) { (it * 31).toByte() }
        val ref = RvStorage.getInstance().reference.child("$id.bin")
        // The upload's own result must equal the URL that getDownloadUrl reports, and fetching
        // that URL must return the same bytes.
        val uploaded = result(ref.putBytes(bytes, "application/octet-stream"))
        assertEquals(uploaded, result(ref.getDownloadUrl()))
        assertArrayEquals(bytes, URL(uploaded.toString()).readBytes())
    }

    @Test fun betAndWinMoveCoinsOncePerOpId() {
        val uid = TestServer.signUp().uid
        TestServer.put("users/$uid/coins", 1000)
        val bank = TestServer.get("gameBank/balance") as Long
        // The bet takes coins from 1000 to 700, the win takes them to 750, and the bank gains
        // 300-50=250.
        val bet = reply<GameEconomyApi.Move> { GameEconomyApi.bet(uid, null, 300, "game", it) }
        assertEquals(true to 700L, bet.committed to bet.coinsAfter)
        val win = reply<GameEconomyApi.Move> { GameEconomyApi.win(uid, null, 50, "game", it) }
        assertEquals(true to 750L, win.committed to win.coinsAfter)
        assertEquals(bank + 250, TestServer.get("gameBank/balance"))
        val op = GameEconomyApi.newOpId()
        // Both calls reuse one op id: each reports committed, the second is flagged as a
        // duplicate, and coins drop by 100 only once, from 750 to 650.
        val first = reply<GameEconomyApi.Round> { GameEconomyApi.pendingBet(uid, null, "dice", 100, op, it) }
        val again = reply<GameEconomyApi.Round> { GameEconomyApi.pendingBet(uid, null, "dice", 100, op, it) }
        assertEquals(listOf(true, false, true, true), listOf(first.committed, first.duplicate, again.committed, again.duplicate))
        assertEquals(650L, TestServer.get("users/$uid/coins"))
    }
}
