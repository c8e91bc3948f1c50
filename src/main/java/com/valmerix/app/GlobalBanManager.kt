/*
 * Keeps a per-install device identifier and checks an account and a device against ban records in
 * RvDatabase. getDeviceId caches the id in shared preferences, and attachDevice writes it under
 * the user's node. check reads bans/accounts/uid first, then bans/devices/deviceId. It reports the
 * first active ban through the callback and deletes any expired record it finds. buildMessage
 * formats the text shown for a ban.
 */
package com.valmerix.app

import android.content.Context
import android.provider.Settings
import com.valmerix.rvdb.RvDatabase
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object GlobalBanManager {

    private const val PREFS      = "device_prefs"
    private const val KEY_DEVICE_ID = "device_id"

    data class BanStatus(val banned: Boolean, val message: String?, val failed: Boolean = false)

    /**
     * Returns the stored id if there is one. Otherwise it uses ANDROID_ID, or a timestamp-based
     * fallback when that is null, blank or throws. It stores the result so later calls return the
     * same value.
     */
    fun getDeviceId(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs.getString(KEY_DEVICE_ID, null)?.let { return it }
        val id = try {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        } catch (_: Exception) { "" }.ifBlank { "device_${System.currentTimeMillis()}" }
        prefs.edit().putString(KEY_DEVICE_ID, id).apply()
        return id
    }

    fun attachDevice(uid: String, context: Context) {
        val deviceId = getDeviceId(context)
        RvDatabase.getInstance().reference
            .child("users").child(uid)
            .updateChildren(mapOf("deviceId" to deviceId))
            .addOnFailureListener {}
    }

    /**
     * Each path calls back once: banned with a message, not banned, or failed=true when a read
     * fails. The device read starts only after the account read succeeds without finding an active
     * ban.
     */
    fun check(uid: String, deviceId: String, callback: (BanStatus) -> Unit) {
        val ref = RvDatabase.getInstance().reference.child("bans")
        // 1. فحص حظر الحساب
        ref.child("accounts").child(uid).get()
            .addOnSuccessListener { accSnap ->
                if (accSnap.exists()) {
                    val until  = accSnap.child("bannedUntil").value?.toString()?.toLongOrNull() ?: 0L
                    val reason = accSnap.child("reason").value?.toString() ?: ""
                    // A bannedUntil that is 0, missing or not numeric counts as permanent. A past
                    // epoch-millis value means the ban has expired, so the record is removed and
                    // checking goes on.
                    if (until == 0L || until > System.currentTimeMillis()) {
                        callback(BanStatus(true, buildMessage("الحساب", reason, until)))
                        return@addOnSuccessListener
                    } else {
                        accSnap.ref.removeValue()
                    }
                }
                // 2. فحص حظر الجهاز
                ref.child("devices").child(deviceId).get()
                    .addOnSuccessListener { devSnap ->
                        if (devSnap.exists()) {
                            val until  = devSnap.child("bannedUntil").value?.toString()?.toLongOrNull() ?: 0L
                            val reason = devSnap.child("reason").value?.toString() ?: ""
                            if (until == 0L || until > System.currentTimeMillis()) {
                                callback(BanStatus(true, buildMessage("الجهاز", reason, until)))
                                return@addOnSuccessListener
                            } else {
                                devSnap.ref.removeValue()
                            }
                        }
                        callback(BanStatus(false, null))
                    }
                    .addOnFailureListener { callback(BanStatus(false, null, failed = true)) }
            }
            .addOnFailureListener { callback(BanStatus(false, null, failed = true)) }
    }

    internal fun buildMessage(what: String, reason: String, until: Long): String {
        val r = if (reason.isBlank()) "🚫 تم حظر $what" else "🚫 $reason"
        // Example: a blank reason with what "الجهاز" and until 0 gives "🚫 تم حظر الجهاز — حظر
        // دائم". A non-zero until is formatted in the device's default time zone.
        return if (until == 0L) {
            "$r — حظر دائم"
        } else {
            val date = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US).format(Date(until))
            "$r — حتى $date"
        }
    }
}
