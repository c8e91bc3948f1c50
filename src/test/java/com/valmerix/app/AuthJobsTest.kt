/*
 * Drives the app's start-up, registration, sign-in and sign-out screens end to end under
 * Robolectric against the test server, then checks what the server stored. Each test seeds
 * accounts or reserved names through TestServer. It walks the screens through the shared Screens
 * helper (launch, next, type, click) and waits with await, because the screens answer
 * asynchronously. toastAfter clears the last toast before acting, so each message it reads belongs
 * to that action. After every test the screens are closed and the server session is signed out, so
 * the next test starts with nobody signed in.
 */
package com.valmerix.app

import android.app.Activity
import android.content.Intent
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.valmerix.app.TestServer.await
import com.valmerix.app.rv.RvAuthStore
import com.valmerix.app.rv.RvHttp
import com.valmerix.rvauth.RvAuth
import com.valmerix.rvauth.RvAuthCore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.util.Base64

/** The start-up and sign-in jobs against the server's stand-in, screen by screen from the start. */
@RunWith(ServerTestRunner::class)
class AuthJobsTest {
    /**
     * Nanosecond time makes the email and server keys differ between test instances, so accounts
     * and reserved names from other tests don't collide.
     */
    private val id = System.nanoTime().toString()
    private val email = "a$id@test.local"
    private val screens = Screens()

    @After fun end() { screens.close(); TestServer.signOut() }

    private fun uid() = RvAuth.getInstance().currentUser!!.uid
    private fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()
    /**
     * Resetting first matters: without it, a toast left by an earlier step would satisfy the wait
     * at once and be returned in place of this action's message.
     */
    private fun toastAfter(click: () -> Unit): String? { ShadowToast.reset(); click(); await { toast() != null }; return toast() }

    /**
     * With nobody signed in, launch opens the sign-in screen, and next() returns it typed by the
     * declared return type.
     */
    private fun signInScreen(): LoginActivity { screens.launch(); return screens.next() }

    /** Fills the profile form (name, password twice, invite code) and sends it. */
    private fun fillProfile(reg: Activity, name: String, pass: String = "secret1", confirm: String = pass, invite: String = "") {
        // Every call types all four fields, so a field given as "" is sent empty, then taps
        // create.
        reg.type(R.id.etName, name)
        reg.type(R.id.etPassword, pass)
        reg.type(R.id.etConfirm, confirm)
        reg.type(R.id.etInvite, invite)
        reg.click(R.id.btnCreate)
    }

    /** The tabs shown, as MainActivity shows them once the user is in and not banned. */
    private fun inTabs(): MainActivity {
        // Waits up to 10 seconds for MainActivity, which opens only after the server answers, then
        // until its tabs are actually shown.
        val main = screens.next<MainActivity>(10_000)
        await { main.shows() }
        return main
    }

    @Test fun aNewUserRegistersWithEmailCompletesTheProfileAndReachesTheTabs() {
        val inviter = TestServer.signUp()
        // The inviter's displayId is the invite code typed later.
        val code = TestServer.get("users/${inviter.uid}/displayId").toString()
        // Signing out makes the app start at the sign-in screen instead of inside the inviter's
        // session.
        TestServer.signOut()
        val login = signInScreen()
        login.type(R.id.etEmail, email)
        login.click(R.id.btnRegister)
        val reg = screens.next<RegisterActivity>()
        reg.click(R.id.btnGender)
        // Picks item index 1 of the gender dialog; the server later stores "female" for it.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        assertEquals("🚺 الجنس: بنت", reg.text(R.id.btnGender))
        // The code is typed in lower case, so the inviter match asserted below shows it is
        // accepted regardless of letter case.
        fillProfile(reg, "Sara", invite = code.lowercase())
        inTabs()
        val me = uid()
        assertEquals(email, RvAuth.getInstance().currentUser!!.email)
        assertEquals(listOf("Sara", "female", email, "active"), listOf("name", "gender", "email", "status").map { TestServer.get("users/$me/$it") })
        assertEquals(inviter.uid, TestServer.get("users/$me/invitedBy"))
        assertEquals("✅ تم تسجيل كود الدعوة", toast())
        assertEquals(true, TestServer.get("users/$me/online"))
    }

    @Test fun theProfileFormRefusesBadInputWithTheCodesMessages() {
        TestServer.put("system/reservedNames/r$id", "Admin $id")
        TestServer.signUp("taken$id@test.local")
        TestServer.signOut()
        val login = signInScreen()
        // An empty email field is refused on the sign-in screen before RegisterActivity opens.
        assertEquals("أدخل البريد الإلكتروني", toastAfter { login.click(R.id.btnRegister) })
        login.type(R.id.etEmail, "taken$id@test.local")
        login.click(R.id.btnRegister)
        val reg = screens.next<RegisterActivity>()
        // A name made only of a space counts as empty.
        assertEquals("الاسم مطلوب", toastAfter { fillProfile(reg, " ") })
        assertEquals("كلمة المرور مطلوبة", toastAfter { fillProfile(reg, "Sam", "") })
        // " 12345 " has 7 characters but 5 after trimming, under the 6-character minimum, so the
        // length is judged after trimming.
        assertEquals("يجب أن تكون كلمة المرور 6 أحرف على الأقل", toastAfter { fillProfile(reg, "Sam", " 12345 ") })
        assertEquals("كلمتا المرور غير متطابقتين", toastAfter { fillProfile(reg, "Sam", "secret1", "secret2") })
        // The reserved entry is "Admin $id"; the typed name differs in the spacing around and
        // between words and in letter case, yet is still refused as reserved.
        assertEquals("هذا الاسم محجوز 🔒 — اختار اسم غير محجوز", toastAfter { fillProfile(reg, "  admin   ${id.uppercase()} ") })
        // Every field passes now, but this email was signed up above, so the server refuses to
        // create the account.
        assertEquals("فشل إنشاء الحساب", toastAfter { fillProfile(reg, "Sam") })
        // After a failed create, the button is enabled again and nobody is signed in.
        assertTrue(reg.findViewById<android.view.View>(R.id.btnCreate).isEnabled)
        assertNull(RvAuth.getInstance().currentUser)
    }

    @Test fun signOutThenSignInWithTheSameAccount() {
        val me = TestServer.signUp(email).uid
        // With an account already signed in, launch goes straight to MainActivity.
        val main = screens.launch() as MainActivity
        await { main.shows() }
        main.click(R.id.nav_profile)
        // The logout button exists only once the profile tab has been built and shown, so the
        // click waits for it.
        await { main.findViewById<android.view.View?>(R.id.btn_logout)?.isShown == true }
        main.click(R.id.btn_logout)
        val login = screens.next<LoginActivity>()
        assertNull(RvAuth.getInstance().currentUser)
        // Signing out clears the stored auth token as well as the in-memory user.
        assertNull(RvAuthStore.token())
        login.type(R.id.etEmail, email)
        login.type(R.id.etPassword, "secret1")
        login.click(R.id.btnLogin)
        inTabs()
        assertEquals(me, uid())
    }

    @Test fun aWrongPasswordAndAnEmptyFieldShowTheCodesMessages() {
        TestServer.signUp(email)
        TestServer.signOut()
        val login = signInScreen()
        login.type(R.id.etEmail, email)
        assertEquals("أدخل البريد الإلكتروني وكلمة المرور", toastAfter { login.click(R.id.btnLogin) })
        login.type(R.id.etPassword, "secret2")
        // The failure message carries the server's error text after its prefix.
        assertEquals("فشل تسجيل الدخول: wrong email or password", toastAfter { login.click(R.id.btnLogin) })
        assertTrue(login.findViewById<android.view.View>(R.id.btnLogin).isEnabled)
        assertNull(RvAuth.getInstance().currentUser)
    }

    @Test fun phoneSignInWithTheCodeThatTheServerPrints() {
        // The last 8 digits of the time keep each run's number distinct.
        val phone = "+9639" + id.takeLast(8)
        signInScreen().click(R.id.btnPhone)
        val p = screens.next<PhoneLoginActivity>()
        // Typed with a 00 prefix and dashes: "+963912345678" becomes "009639-1234-5678". The code
        // is later looked up under the + form, so verifying succeeds only if the screen normalizes
        // the number to that form.
        p.type(R.id.etPhone, "00" + phone.drop(1).chunked(4).joinToString("-"))
        assertEquals("تم إرسال الرمز", toastAfter { p.click(R.id.btnSend) })
        p.type(R.id.etCode, "000000")
        assertEquals("wrong code", toastAfter { p.click(R.id.btnVerify) })
        // The server records the code it sent, keyed by the normalized number.
        p.type(R.id.etCode, TestServer.phoneCode(phone)!!)
        p.click(R.id.btnVerify)
        // A new account completes its profile; a wrong invite code is told and does not stop it.
        fillProfile(screens.next<RegisterActivity>(), "Omar", invite = "0000000")
        inTabs()
        assertEquals("⚠️ invalid invite code", toast())
        assertEquals("Omar", TestServer.get("users/${uid()}/name"))
        // /auth/me answers with the signed-in account, and its body includes the phone number.
        assertTrue(RvHttp.get("/auth/me").body.contains(phone))
    }

    @Test fun googleSignInThroughTheStandIn() {
        signInScreen().click(R.id.btnGoogle)
        val g = screens.next<GoogleLoginActivity>()
        g.click(R.id.btnGoogleSignIn)
        // Google's sign-in screen hands back nothing when it is closed, then an account with its id token.
        assertEquals("فشل تسجيل الدخول عبر جوجل (8)", toastAfter { shadowOf(g).receiveResult(screens.started(), Activity.RESULT_CANCELED, null) })
        g.click(R.id.btnGoogleSignIn)
        val claims = """{"sub":"g$id","email":"$email","name":"Lina"}"""
        // The id token has three dot-separated parts: a fixed first part, the claims as unpadded
        // URL-safe Base64, and an empty last part.
        val token = "e30." + Base64.getUrlEncoder().withoutPadding().encodeToString(claims.toByteArray()) + "."
        // The library's own reader of a stored account (play-services-auth 20.7.0).
        val account = GoogleSignInAccount.zab("""{"id":"g$id","tokenId":"$token","email":"$email","displayName":"Lina",""" +
            """"expirationTime":"${Long.MAX_VALUE / 2}","grantedScopes":[],"obfuscatedIdentifier":"g$id"}""")
        // The account read from the JSON above is handed back under the extra key
        // googleSignInAccount. Its expiration, half of Long.MAX_VALUE, lies far beyond any current
        // clock reading.
        shadowOf(g).receiveResult(screens.started(), Activity.RESULT_OK, Intent().putExtra("googleSignInAccount", account))
        val reg = screens.next<RegisterActivity>(10_000)
        // The new account's form is prefilled from the Google display name.
        assertEquals("Lina", reg.text(R.id.etName))
        fillProfile(reg, "Lina")
        inTabs()
        assertEquals(email, TestServer.get("users/${uid()}/email"))
    }

    @Test fun aRestartRestoresTheSessionThroughAuthMe() {
        val me = TestServer.signUp(email).uid
        // The stored session without its email: only /auth/me gives it back.
        RvAuthStore.save(RvAuthStore.token(), me, null, null, null)
        // A new process: what was in memory is gone, the stored session stays, and App starts again.
        RvAuth::class.java.getDeclaredField("inst").apply { isAccessible = true }.set(null, null)
        // The core's cached user is cleared too, so nothing in memory still knows the account.
        RvAuthCore::class.java.getDeclaredField("user").apply { isAccessible = true }.set(RvAuthCore, null)
        // The HTTP client's token is cleared as well; after this, only the stored session can
        // restore the sign-in when App.onCreate runs.
        RvHttp.setAuthToken(null)
        (RuntimeEnvironment.getApplication() as App).onCreate()
        screens.launch()
        await { RvAuth.getInstance().currentUser?.email == email }
        assertEquals(me, uid())
        // The restored session opens MainActivity, which screens.current() returns as the screen
        // shown now.
        await { (screens.current() as MainActivity).shows() }
    }
}
