/*
 * Signs the user in with Google in three stages: the Google account picker, then sign-in to RvAuth
 * with the resulting ID token, then an exchange of the same token with the server at /auth/google.
 * A button click starts signIn, and onActivityResult pulls the ID token from the result and passes
 * it to authWithGoogle. On success, authWithGoogle calls serverLogin. The server reply supplies
 * the session token and user fields, which are saved before the user is sent to RegisterActivity
 * or MainActivity. The progress bar shows from the click until a navigation or a toasted failure.
 */
package com.valmerix.app

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.valmerix.rvauth.GoogleAuthProvider
import com.valmerix.rvauth.RvAuth
import com.valmerix.rvauth.RvUser

// صفحة تسجيل الدخول عبر Google
class GoogleLoginActivity : AppCompatActivity() {

    companion object {
        /**
         * Request code that onActivityResult matches to recognise the picker's result; other
         * request codes are ignored there.
         */
        private const val RC_SIGN_IN = 1001
        /**
         * The companion initializer runs when the class is first initialized, so these
         * translations are registered before any instance calls L10n.t.
         */
        init {
            L10n.register(mapOf(
                "فشل التحقق" to "Auth Failed",
                "فشل تسجيل الدخول عبر جوجل" to "Google Sign-In Failed",
                "خطأ في حفظ البيانات" to "DB Error",
                "خطأ في الرمز" to "Token error",
                "خطأ في ربط الحساب" to "Account link error",
                "لا يوجد اتصال بالإنترنت" to "No internet connection",
                "خطأ في قاعدة البيانات" to "Database error",
            ))
        }
    }

    /**
     * These lateinit fields are all assigned in onCreate, and using one earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var auth: RvAuth
    private lateinit var progressBar: ProgressBar
    private lateinit var btnGoogleSignIn: Button
    private lateinit var googleSignInClient: GoogleSignInClient

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_google_login)

        auth = RvAuth.getInstance()
        btnGoogleSignIn = findViewById(R.id.btnGoogleSignIn)
        progressBar = findViewById(R.id.progressBar)

        // إعداد Google Sign-In
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(getString(R.string.default_web_client_id))
            .requestEmail()
            .build()
        // requestIdToken with the web client id is what makes account.idToken non-null. Without
        // it, every attempt would end in the token-error branch.
        googleSignInClient = GoogleSignIn.getClient(this, gso)

        btnGoogleSignIn.setOnClickListener {
            signIn()
        }
    }

    private fun signIn() {
        progressBar.visibility = View.VISIBLE
        // تسجيل خروج أولاً ثم فتح نافذة اختيار الحساب
        googleSignInClient.signOut().addOnCompleteListener {
            // This runs after signOut finishes, whether or not it succeeded, so the picker opens
            // instead of silently reusing the last account.
            val signInIntent = googleSignInClient.signInIntent
            startActivityForResult(signInIntent, RC_SIGN_IN)
        }
    }

    @Deprecated("Deprecated but works")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == RC_SIGN_IN) {
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            try {
                // getResult throws ApiException when the picker fails or is cancelled, and the
                // catch reports e.statusCode in the toast.
                val account = task.getResult(ApiException::class.java)
                // A missing account or ID token hides the progress bar, shows the token error and
                // returns before any network call.
                val idToken = account?.idToken ?: run {
                    progressBar.visibility = View.GONE
                    Toast.makeText(this, L10n.t("خطأ في الرمز"), Toast.LENGTH_SHORT).show()
                    return
                }
                authWithGoogle(idToken)
            } catch (e: ApiException) {
                progressBar.visibility = View.GONE
                Log.e("GLogin", "google sign-in failed statusCode=${e.statusCode} status=${e.status}")
                Toast.makeText(this, L10n.t("فشل تسجيل الدخول عبر جوجل") + " (${e.statusCode})", Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun authWithGoogle(idToken: String) {
        // The null second argument means no access token is passed, only the ID token.
        val credential = GoogleAuthProvider.getCredential(idToken, null)
        auth.signInWithCredential(credential)
            .addOnCompleteListener(this) { task ->
                if (!task.isSuccessful) {
                    progressBar.visibility = View.GONE
                    Log.e("GLogin", "google auth failed", task.exception)
                    Toast.makeText(this, L10n.t("فشل التحقق"), Toast.LENGTH_SHORT).show()
                    return@addOnCompleteListener
                }
                // serverLogin needs the RvUser for the email, name and photo handed to the
                // registration screen.
                val fbUser = auth.currentUser ?: return@addOnCompleteListener
                serverLogin(idToken, fbUser)
            }
    }

    // يربط هوية Google مع الخادم: مستخدم جديد → صفحة التسجيل، وإلا → التطبيق
    private fun serverLogin(idToken: String, fbUser: RvUser) {
        // The HTTP auth token is cleared and RvRealtime is notified before the post, so the
        // exchange starts after the previous session token is cleared.
        com.valmerix.app.rv.RvHttp.setAuthToken(null)
        com.valmerix.rvdb.RvRealtime.onTokenChanged()
        // The first lambda performs the post, the second handles the response, and the third runs
        // when no response arrives and shows the no-connection toast.
        com.valmerix.app.rv.RvHttp.asyncResult({
            com.valmerix.app.rv.RvHttp.post(
                "/auth/google",
                com.valmerix.app.rv.RvJson.stringify(mapOf("idToken" to idToken))
            )
        }, { resp ->
            var saved = false
            // Any path that does not reach the save, such as a non-ok status, an unparsable body,
            // or a missing token or uid, leaves saved false and ends in the link-error toast.
            if (resp.ok) {
                val data = try {
                    com.valmerix.app.rv.RvJson.parse(resp.body) as? Map<*, *>
                } catch (_: Exception) { null }
                val user = data?.get("user") as? Map<*, *>
                val token = data?.get("token") as? String
                val uid = user?.get("uid") as? String
                // The token and uid are required, while displayId, name and role may each be null.
                if (token != null && uid != null) {
                    com.valmerix.app.rv.RvAuthStore.save(
                        token, uid, user["displayId"] as? String,
                        user["name"] as? String, user["role"] as? String
                    )
                    com.valmerix.app.rv.RvHttp.setAuthToken(token)
                    com.valmerix.rvdb.RvRealtime.onTokenChanged()
                    saved = true
                    // Only a JSON boolean true counts. For example, "newUser": "true" as a string
                    // compares unequal and yields false.
                    val newUser = data["newUser"] == true
                    // Either the server flag or RvAuthCore.lastSignUpNew sends the user to
                    // registration.
                    if (newUser || com.valmerix.rvauth.RvAuthCore.lastSignUpNew) openRegister(fbUser)
                    else openApp()
                }
            }
            if (!saved) {
                progressBar.visibility = View.GONE
                Toast.makeText(this, L10n.t("خطأ في ربط الحساب"), Toast.LENGTH_LONG).show()
            }
        }, {
            progressBar.visibility = View.GONE
            Toast.makeText(this, L10n.t("لا يوجد اتصال بالإنترنت"), Toast.LENGTH_LONG).show()
        })
    }

    // فتح صفحة التسجيل ببيانات حساب Google
    private fun openRegister(fbUser: RvUser) {
        progressBar.visibility = View.GONE
        val intent = Intent(this, RegisterActivity::class.java)
        intent.putExtra("mode", "google")
        // Null Google profile fields are sent as empty strings, so RegisterActivity always
        // receives all three extras.
        intent.putExtra("email", fbUser.email ?: "")
        intent.putExtra("gname", fbUser.displayName ?: "")
        intent.putExtra("gphoto", fbUser.photoUrl?.toString() ?: "")
        startActivity(intent)
    }

    // فتح التطبيق الرئيسي بعد تسجيل الدخول بنجاح
    private fun openApp() {
        progressBar.visibility = View.GONE
        startActivity(Intent(this, MainActivity::class.java))
        // finish removes this screen, so back from MainActivity does not return to login.
        // openRegister does not finish, so back from RegisterActivity does.
        finish()
    }

}
