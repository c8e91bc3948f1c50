package com.valmerix.app

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.valmerix.rvauth.RvAuth

// شاشة الدخول: بريد وكلمة مرور، أو إنشاء حساب، أو جوجل، أو رقم الهاتف
class LoginActivity : AppCompatActivity() {

    companion object { init { L10n.register(mapOf(
        "أدخل البريد الإلكتروني وكلمة المرور" to "Enter your email and password",
        "أدخل البريد الإلكتروني" to "Enter your email",
        "فشل تسجيل الدخول" to "Login failed",
    )) } }

    private lateinit var auth: RvAuth
    private lateinit var etEmail: EditText
    private lateinit var etPassword: EditText
    private lateinit var btnLogin: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        auth = RvAuth.getInstance()
        if (auth.currentUser != null) { openMain(); return }
        setContentView(R.layout.activity_login)

        etEmail = findViewById(R.id.etEmail)
        etPassword = findViewById(R.id.etPassword)
        btnLogin = findViewById(R.id.btnLogin)

        btnLogin.setOnClickListener { login() }
        findViewById<Button>(R.id.btnRegister).setOnClickListener { register() }
        findViewById<Button>(R.id.btnGoogle).setOnClickListener {
            startActivity(Intent(this, GoogleLoginActivity::class.java))
        }
        findViewById<Button>(R.id.btnPhone).setOnClickListener {
            startActivity(Intent(this, PhoneLoginActivity::class.java))
        }
    }

    // Any other way of signing in (Google, phone or a new account) goes on to MainActivity or
    // RegisterActivity; once the session exists this screen closes when it comes back. (No auth
    // listener here: adding one fires every listener, and the finishing MainActivity would open
    // this screen again.)
    override fun onRestart() {
        super.onRestart()
        if (auth.currentUser != null) finish()
    }

    private fun login() {
        val email = etEmail.text.toString().trim()
        // Trimmed as RegisterActivity trims the password it creates the account with.
        val pass = etPassword.text.toString().trim()
        if (email.isEmpty() || pass.isEmpty()) {
            Toast.makeText(this, L10n.t("أدخل البريد الإلكتروني وكلمة المرور"), Toast.LENGTH_SHORT).show(); return
        }
        btnLogin.isEnabled = false
        auth.signInWithEmailAndPassword(email, pass)
            .addOnSuccessListener { openMain() }
            .addOnFailureListener { e ->
                btnLogin.isEnabled = true
                Toast.makeText(this, L10n.t("فشل تسجيل الدخول") + ": " + e.message, Toast.LENGTH_LONG).show()
            }
    }

    // The account is made in RegisterActivity from this email and the password chosen there.
    private fun register() {
        val email = etEmail.text.toString().trim()
        if (email.isEmpty()) { Toast.makeText(this, L10n.t("أدخل البريد الإلكتروني"), Toast.LENGTH_SHORT).show(); return }
        startActivity(Intent(this, RegisterActivity::class.java)
            .putExtra(RegisterActivity.EXTRA_MODE, "email")
            .putExtra(RegisterActivity.EXTRA_EMAIL, email))
    }

    private fun openMain() {
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }
}
