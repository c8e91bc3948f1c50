package com.valmerix.app

import android.util.Base64

import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

// تشفير وفك تشفير النصوص بـ AES/CBC بمفتاح و IV ثابتين
object CryptoUtil {
    private val KEY = "YOUR_AES_KEY_16B".toByteArray(Charsets.UTF_8)
    private val IV = "VoxIV@2026!00001".toByteArray(Charsets.UTF_8)

    private const val TRANSFORM = "AES/CBC/PKCS5Padding"
    private const val AES = "AES"

    // يشفّر أي نص -> Base64(AES)، ويرجع النص كما هو عند الفشل
    fun encrypt(plain: String): String {
        if (plain.isEmpty()) return ""
        return try {
            val c = Cipher.getInstance(TRANSFORM)
            c.init(Cipher.ENCRYPT_MODE, SecretKeySpec(KEY, AES), IvParameterSpec(IV))
            Base64.encodeToString(c.doFinal(plain.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
        } catch (e: Exception) { plain }
    }

    // يفك Base64(AES) -> نص عادي، ويرجع النص كما هو عند الفشل
    fun decrypt(saved: String): String {
        if (saved.isEmpty()) return ""
        return try {
            val c = Cipher.getInstance(TRANSFORM)
            c.init(Cipher.DECRYPT_MODE, SecretKeySpec(KEY, AES), IvParameterSpec(IV))
            String(c.doFinal(Base64.decode(saved, Base64.NO_WRAP)), Charsets.UTF_8)
        } catch (e: Exception) { saved }
    }

    // true إذا النص مشفر (يفك بنجاح)
    fun isEncrypted(saved: String): Boolean {
        if (saved.isEmpty()) return false
        return try {
            val c = Cipher.getInstance(TRANSFORM)
            c.init(Cipher.DECRYPT_MODE, SecretKeySpec(KEY, AES), IvParameterSpec(IV))
            c.doFinal(Base64.decode(saved, Base64.NO_WRAP))
            true
        } catch (e: Exception) { false }
    }
}
