/*
 * Keeps the bottom-navigation tabs locked until an auth listener confirms three things: a
 * signed-in user, a successful forced token refresh and a passed ban check. After that it starts
 * the private-message notifier, repairs the user's room and display-id records and preloads all
 * tabs once. Tabs are fragments kept in `tabs` under the tag "tab_<itemId>", and `currentNavId`
 * tracks the visible one. These two pieces of state are shared by restore, preload and
 * `selectTab`, which shows the new tab and hides the previous one in a single transaction.
 */
package com.valmerix.app

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.valmerix.rvauth.RvAuth
import com.valmerix.rvdb.RvDatabase

class MainActivity : AppCompatActivity() {

    private lateinit var bottomNav: BottomNavigationView
    /**
     * Maps a navigation item id to its fragment; filled on restore, by preloadTabs and lazily by
     * selectTab. currentNavId is -1 while no tab is shown.
     */
    private val tabs = HashMap<Int, Fragment>()
    private var currentNavId: Int = -1

    // ✅ لا تُحمّل تبويبات قبل ما يثبت الدخول + غير محظور
    private var isAuthReady = false

    // منع إعادة تحميل/بناء الواجهة أكثر من مرة
    private var authUiLoaded = false

    private lateinit var authListener: RvAuth.AuthStateListener
    internal var pmNotifier: PrivateMessageNotifier? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        bottomNav = findViewById(R.id.bottomNavigationView)

        bottomNav.setOnNavigationItemSelectedListener { item ->
            if (!isAuthReady) return@setOnNavigationItemSelectedListener false
            selectTab(item.itemId)
        }

        // After recreation the fragment manager has already re-added the fragments, so they are
        // re-linked by tag instead of being created again.
        if (savedInstanceState != null) {
            listOf(
                R.id.nav_home,
                R.id.nav_rooms,
                R.id.nav_store,
                R.id.nav_profile,
                R.id.nav_settings
            ).forEach { id ->
                supportFragmentManager.findFragmentByTag("tab_$id")?.let { tabs[id] = it }
            }
            // The tab that is added and not hidden becomes current; the value stays -1 if none
            // qualifies.
            currentNavId = tabs.entries.firstOrNull { !it.value.isHidden && it.value.isAdded }?.key ?: -1
            if (currentNavId != -1) bottomNav.selectedItemId = currentNavId
        }

        authListener = RvAuth.AuthStateListener { auth ->
            val user = auth.currentUser

            if (user == null) {
                startActivity(Intent(this, LoginActivity::class.java))
                finish()
                return@AuthStateListener
            }
// ✅ تحديث التوكن قبل أي طلب
user.getIdToken(true).addOnCompleteListener { tokenTask ->
    if (!tokenTask.isSuccessful) {
        // On failure isAuthReady stays false, so the tabs remain locked.
        showSignInCheckFailed()
        return@addOnCompleteListener
    }

            // The session uid takes precedence over the auth user's uid for every call below.
            val uid = AppSession.uid() ?: user.uid

            // ✅ ربط الجهاز
            GlobalBanManager.attachDevice(uid, applicationContext)

            // ✅ فحص الحظر قبل فتح التطبيق
            GlobalBanManager.check(uid, GlobalBanManager.getDeviceId(applicationContext)) { st ->
                if (st.failed) {
                    showSignInCheckFailed()
                    return@check
                }
                // A banned user is signed out on the UI thread and isAuthReady is never set.
                if (st.banned) {
                    runOnUiThread {
                        if (!isFinishing && !isDestroyed) {
                            Toast.makeText(this, st.message, Toast.LENGTH_LONG).show()
                            RvAuth.getInstance().signOut()
                        }
                    }
                    return@check
                }

                // ✅ الدخول صار؛ غير محظور
                if (isFinishing || isDestroyed) return@check
                isAuthReady = true

                // The listener can fire more than once, so any earlier notifier is stopped before
                // it is replaced.
                pmNotifier?.stop()
                pmNotifier = PrivateMessageNotifier(this) { otherUid ->
                    val i = Intent(this, PrivateChatActivity::class.java)
                    i.putExtra("otherUid", otherUid)
                    startActivity(i)
                }
                pmNotifier?.start()

                // ✅ تحقق سريع من roomId

                validateRoomReference(uid)

                // ✅ أنشئ Display ID إذا ناقص
                ensureDisplayIdOnce(uid)

                // ✅ لا تعمل preload إلا مرة واحدة
                if (savedInstanceState == null && !authUiLoaded) {
                    authUiLoaded = true
                    runOnUiThread {
                        if (!isFinishing && !isDestroyed) preloadTabs()
                    }
                }
            }
}
        }

        RvAuth.getInstance().addAuthStateListener(authListener)
    }

    /** The token refresh or the ban check could not be done: the app is not entered. */
    private fun showSignInCheckFailed() {
        runOnUiThread {
            if (!isFinishing && !isDestroyed) {
                Toast.makeText(this, "Sign-in check failed. Please check your connection and reopen the app.", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * ✅ تحقق أولي:
     * - إذا users/{uid}/roomId موجود لكن room غير موجود → صفّر roomId مرة وحدة
     * (بدون loops وبدون إعادة محاولة مستمرة)
     */
    private fun validateRoomReference(uid: String) {
        val db = RvDatabase.getInstance().reference

        db.child("users").child(uid).child("roomId").get()
            .addOnSuccessListener { snap ->
                val roomId = snap.value?.toString() ?: ""
                // A missing or blank roomId needs no check. For example, with roomId "r1" and no
                // rooms/r1 node, the field is reset to "".
                if (roomId.isBlank()) return@addOnSuccessListener

                db.child("rooms").child(roomId).get()
                    .addOnSuccessListener { roomSnap ->
                        if (!roomSnap.exists()) {
                            db.child("users").child(uid).child("roomId").setValue("")
                        }
                    }
            }
    }

    /**
     * ✅ يولّد ID عشوائي واضح مرة واحدة إذا المستخدم ما عنده
     * مثال: K728391
     */
    private fun ensureDisplayIdOnce(uid: String) {
        val ref = RvDatabase.getInstance().reference
            .child("users")
            .child(uid)
            .child("displayId")

        ref.get().addOnSuccessListener { snap ->
            val current = snap.value?.toString()
            // An id is written only when the field is null or empty; an existing id is kept.
            if (!current.isNullOrEmpty()) return@addOnSuccessListener

            val newId = generateSimpleDisplayId()
            ref.setValue(newId)
        }
    }

    private fun generateSimpleDisplayId(): String {
        // حرف عشوائي + 6 أرقام
        val letter = ('A'..'Z').random()
        // One of 26 letters is followed by a six-digit number, for example 'K' and 728391 giving
        // "K728391".
        val number = (100000..999999).random()
        return "$letter$number"
    }

    private fun fragmentFor(itemId: Int): Fragment {
        return when (itemId) {
            R.id.nav_home -> HomeFragment()
            R.id.nav_rooms -> RoomsFragment()
            R.id.nav_store -> StoreFragment()
            R.id.nav_profile -> ProfileFragment()
            R.id.nav_settings -> SettingsFragment()
            else -> RoomsFragment()
        }
    }

    private fun preloadTabs() {
        if (isFinishing || isDestroyed) return
        if (supportFragmentManager.isDestroyed || supportFragmentManager.isStateSaved) return
        try {
            // The presence of a rooms tab is taken to mean the tabs were already added, so the
            // batch add is skipped.
            if (!tabs.containsKey(R.id.nav_rooms)) {
                val tx = supportFragmentManager.beginTransaction()
                val ids = listOf(
                    R.id.nav_home,
                    R.id.nav_rooms,
                    R.id.nav_store,
                    R.id.nav_profile,
                    R.id.nav_settings
                )
                ids.forEach { id ->
                    if (!tabs.containsKey(id)) {
                        val f = fragmentFor(id)
                        tabs[id] = f
                        val tag = "tab_$id"
                        // Every tab is added hidden in one transaction, so later switches only
                        // show or hide fragments.
                        tx.add(R.id.fragmentContainer, f, tag)
                        tx.hide(f)
                    }
                }
                tx.commitAllowingStateLoss()
            }
            // Resetting this prevents selectTab from returning early when rooms is already
            // recorded as current, so the rooms tab is actually shown.
            currentNavId = -1
            selectTab(R.id.nav_rooms)
            // Setting selectedItemId calls the listener again, but selectTab then returns true at
            // once because rooms is already current.
            if (bottomNav.selectedItemId != R.id.nav_rooms) {
                bottomNav.selectedItemId = R.id.nav_rooms
            }
        } catch (e: Exception) {
            try {
                bottomNav.selectedItemId = R.id.nav_rooms
            } catch (_: Exception) {}
        }
    }

    private fun selectTab(itemId: Int): Boolean {
        // Reselecting the current tab counts as success without any transaction.
        if (currentNavId == itemId) return true
        if (isFinishing || isDestroyed) return false
        if (supportFragmentManager.isDestroyed || supportFragmentManager.isStateSaved) return false

        return try {
            val tag = "tab_$itemId"
            val target = tabs[itemId]

            val tx = supportFragmentManager.beginTransaction()

            // A tab that is not yet created is built here and tagged the same way as in
            // preloadTabs, so a restore can find it.
            if (target == null) {
                val f = fragmentFor(itemId)
                tabs[itemId] = f
                tx.add(R.id.fragmentContainer, f, tag)
            } else {
                tx.show(target)
            }

            // Hiding the previous tab in the same transaction leaves only one tab visible.
            if (currentNavId != -1) {
                tabs[currentNavId]?.let { tx.hide(it) }
            }

            currentNavId = itemId
            tx.commitAllowingStateLoss()
            true
        } catch (_: Exception) {
            false
        }
    }

    public fun logout() {
        // Clears the stored credentials and the HTTP token before signing out and returning to
        // login.
        com.valmerix.app.rv.RvAuthStore.clear()
com.valmerix.app.rv.RvHttp.setAuthToken(null)
com.valmerix.rvauth.RvAuth.getInstance().signOut()
startActivity(android.content.Intent(this, LoginActivity::class.java))
finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the notifier and detaches the auth listener so neither keeps working against a
        // destroyed activity.
        pmNotifier?.stop()
        pmNotifier = null
        RvAuth.getInstance().removeAuthStateListener(authListener)
    }
}
