/*
 * Sends room gifts, lucky gifts and private gifts through a realtime database by chaining
 * asynchronous reads to listener objects built with the send arguments. A room gift first saves
 * its config for resendLast. It then takes the seat snapshot from an eight-second cache or from a
 * fresh read of rooms/<roomId>/mics, keeps only the occupied target seats, and resolves the sender
 * by display id. Mutable state on the singleton holds the last config, one cached mic snapshot and
 * a set of locally sent gift keys. Diagnostics go asynchronously to a probe path, and their
 * failures are swallowed.
 */
package com.valmerix.app.gifts

import android.util.Log
import com.valmerix.app.Gift
import com.valmerix.app.GiftRepository
import com.valmerix.app.L10n
import com.valmerix.app.UserResolver
import com.valmerix.app.rv.RvHttp
import com.valmerix.rvdb.DataSnapshot
import com.valmerix.rvdb.RvDatabase
import java.util.concurrent.ConcurrentHashMap

// =================== GiftSender ===================
object GiftSender {
    /**
     * One database instance, reused for every reference built here.
     */
    internal val db = RvDatabase.getInstance()

    /**
     * Registers English text for Arabic keys later passed to L10n.t; this runs once, on the
     * object's first use.
     */
    init {
        L10n.register(mapOf(
            "خطأ في الإرسال" to "Sending error",
            "❌ يجب إبقاء الحد الأدنى من الرصيد" to "❌ You must keep the minimum balance",
            "❌ فشل الإرسال" to "❌ Failed to send",
            "❌ المايكات غير متوفرة" to "❌ Mics unavailable",
            "❌ تعذّر قراءة المقاعد" to "❌ Couldn't read mics"
        ))
    }

    private var diagArmed = false
    /**
     * The flag means only the first sendGift call installs the RvHttp error callback, and every
     * error reported afterwards is forwarded under the key g-e.
     */
    private fun armDiagHook() { if (diagArmed) return; diagArmed = true; RvHttp.setDiagErr { msg -> fireDiag("g-e", msg.toString()) } }            // مرة واحدة فقط
    internal fun diag(key: String, value: String) { fireDiag(key, value) }
    /**
     * Wraps the value in quotes and writes it to a per-key probe path, for example g340-fail goes
     * to /__probe/g340-fail__d123/value. The callbacks are empty and any thrown exception is
     * dropped, so diagnostics cannot interrupt a send.
     */
    internal fun fireDiag(key: String, value: String) {
        try { RvHttp.asyncResult( { RvHttp.put("/__probe/${key}__d123/value", """"$value"""") }, {}, {} ) }
        catch(e: Exception) {}
    }       // فخ تشخيصي - محمي
    /**
     * Arguments of one send, kept for replay; isLucky chooses the send method, and senderUid is
     * set only on the lucky path.
     */
    data class SavedConfig(
        val roomId: String, val senderDisplayId: String,
        val giftId: String, val name: String, val image: String, val sound: String,
        val effect: String, val price: Int, val quantity: Int,
        val targetType: String, val targetMics: List<Int>,
        val isLucky: Boolean = false,
        val senderUid: String = ""
    )
    /**
     * Null until a send passes its first validation; a call rejected earlier leaves the previous
     * config in place.
     */
    var lastConfig: SavedConfig? = null
        private set

    // 🔁 إعادة إرسال آخر هدية / لاكي
    fun resendLast() {
        // Does nothing when no send has been recorded yet.
        val c = lastConfig ?: return
        if (c.isLucky) {
            // The lucky replay passes ResendLastIgnore as its required callback, while the normal
            // replay passes no callback.
            sendLuckyGift(
                c.roomId, c.senderDisplayId, c.senderUid, c.giftId, c.name, c.image, c.sound,
                c.effect, c.price, c.quantity, c.targetType, c.targetMics, ResendLastIgnore
            )
        } else {
            sendGift(
                c.roomId, c.senderDisplayId, c.giftId, c.name, c.image, c.sound,
                c.effect, c.price, c.quantity, c.targetType, c.targetMics
            )
        }
    }

    // ============ 🎁 SEND GIFT ============
    fun sendGift(
        roomId: String, senderDisplayId: String,
        giftId: String, name: String, image: String, sound: String,
        effect: String, price: Int, quantity: Int,
        targetType: String, targetMics: List<Int> = emptyList(),
        onResult: ((success: Boolean, msg: String) -> Unit)? = null
    ) {
        armDiagHook()
        // An empty room id, sender id or target list fails here, before lastConfig or any read is
        // touched.
        if (roomId.isEmpty() || senderDisplayId.isEmpty() || targetMics.isEmpty()) {
            onResult?.invoke(false, L10n.t("خطأ في الإرسال")); return
        }

        // Saved before the seats are checked, so resendLast can replay a send that later fails for
        // empty seats.
        lastConfig = SavedConfig(roomId, senderDisplayId, giftId, name, image, sound, effect, price, quantity, targetType, targetMics)

        val micsRef = db.getReference("rooms").child(roomId).child("mics")

        // 🚀 سرعة: استخدام لقطة المايكات إن كانت حديثة بدل جلبها من جديد
        val cachedMics = cachedMics(roomId)
        // A cache hit for this room skips the network read and handles the send at once.
        if (cachedMics != null) {
            sendGiftHandle(targetMics, onResult, roomId, senderDisplayId, giftId, name, image, sound, effect, price, quantity, targetType, cachedMics)
            return
        }

        // Fresh read: the snapshot goes to SendGiftMicHandler, and a read failure goes to
        // SendGiftErrorHandler with the caller's callback.
        micsRef.get().addOnSuccessListener(SendGiftMicHandler(roomId, targetMics, onResult, senderDisplayId, giftId, name, image, sound, effect, price, quantity, targetType))
            .addOnFailureListener(SendGiftErrorHandler(onResult))
    }

    internal fun sendGiftHandle(targetMics: List<Int>, onResult: ((Boolean, String) -> Unit)?, roomId: String, senderDisplayId: String, giftId: String, name: String, image: String, sound: String, effect: String, price: Int, quantity: Int, targetType: String, micSnap: DataSnapshot) {

        val validMics = ArrayList<Int>()
        // A seat counts as occupied when any of displayId, userId or name is non-empty; missing
        // values become "". For example, targets [1, 3] where only seat_3 has a name give [3].
        // Order and duplicates from targetMics are kept.
        for (no in targetMics) {
            val mic = micSnap.child("seat_$no")
            val did = mic.child("displayId").getValue()?.toString() ?: ""
            val uid = mic.child("userId").getValue()?.toString() ?: ""
            val nm = mic.child("name").getValue()?.toString() ?: ""
            if (did.isNotEmpty() || uid.isNotEmpty() || nm.isNotEmpty()) validMics.add(no)
        }
        if (validMics.isEmpty()) {
            onResult?.invoke(false, L10n.t("❌ المايكات غير متوفرة")); return
        }
        sendGiftRecord(roomId, senderDisplayId, giftId, name, image, sound, effect, price, quantity, targetType, validMics, micSnap, onResult)
    }

    /**
     * Looks up the sender by display id; the handler receives the filtered seats and the same
     * snapshot.
     */
    private fun sendGiftRecord(roomId: String, senderDisplayId: String, giftId: String, name: String, image: String, sound: String, effect: String, price: Int, quantity: Int, targetType: String, targetMics: List<Int>, micSnap: DataSnapshot, onResult: ((Boolean, String) -> Unit)?) {

        // === ② الآن نحتاج تفاصيل المرسل ===
        UserResolver.findUserByDisplayId(db.getReference(), senderDisplayId, SendGiftRecordHandler(senderDisplayId, price, quantity, targetMics, onResult, giftId, name, image, sound, effect, targetType, roomId, micSnap))
    }

    /**
     * Thread-safe set of keys for gifts sent from this device.
     */
    private val localGiftKeys = ConcurrentHashMap.newKeySet<String>()   // هدايا أُرسلت محليًا --> الـ listener لا يكررها
    /**
     * Once the set holds more than 128 keys it is emptied before the new key is added, so
     * unconsumed keys are forgotten at that point.
     */
    fun markLocalGift(key: String?) { if (!key.isNullOrEmpty()) { if (localGiftKeys.size > 128) localGiftKeys.clear(); localGiftKeys.add(key) } }
    /**
     * Returns true only once per marked key, because the key is removed; null or empty keys return
     * false.
     */
    fun consumeLocalGift(key: String?): Boolean { if (key.isNullOrEmpty()) return false; return localGiftKeys.remove(key) }

    // 💾 cache لآخر لقطة /rooms/<rid>/mics --> الإرسال يتخطى جلبها (ينطلق فوريًا)
    private var micsCacheRoom = ""; private var micsCacheSnap: DataSnapshot? = null; private var micsCacheTime = 0L
    /**
     * Holds a single room's snapshot; a call for another room replaces it.
     */
    fun cacheMics(roomId: String, snap: DataSnapshot) { micsCacheRoom = roomId; micsCacheSnap = snap; micsCacheTime = System.currentTimeMillis() }
    /**
     * Valid only for the same room and for at most 8000 ms: stored at t, it is still returned at
     * t+8000 and is null at t+8001.
     */
    private fun cachedMics(roomId: String): DataSnapshot? { val s = micsCacheSnap ?: return null; if (micsCacheRoom != roomId) return null; if (System.currentTimeMillis() - micsCacheTime > 8_000L) return null; return s }
    /**
     * Resolves the receiver by display id, then AddReceiverGiftOnSnapshot handles the amount and
     * gift data.
     */
    internal fun addReceiverGift(displayId: String, amount: Long, giftData: HashMap<String, Any?>) {
        UserResolver.findUserByDisplayId(db.getReference(), displayId,
            AddReceiverGiftOnSnapshot(amount, giftData, displayId))
    }

    /**
     * Ids starting with "-" skip the repository lookup. Otherwise the repository name is used when
     * it differs from the id, then the given name, then the id.
     */
    internal fun giftChatName(giftId: String, name: String): String {
        if (giftId.startsWith("-")) return name.ifBlank { giftId }
        val n = GiftRepository.arabicName(giftId)
        return if (n != giftId) n else name.ifBlank { giftId }
    }



    // ============ 📦 SEND PRIVATE GIFT ============
    fun sendPrivateGift(
        senderUid: String, receiverUid: String, gift: Gift,
        onResult: (success: Boolean, msg: String) -> Unit
    ) {
        // Rejects missing ids and gifts to oneself.
        if (senderUid.isEmpty() || receiverUid.isEmpty() || senderUid == receiverUid) {
            onResult(false, L10n.t("خطأ في الإرسال")); return
        }
        val dbRef = db
        val senderRef = dbRef.getReference("users").child(senderUid)
        val receiverRef = dbRef.getReference("users").child(receiverUid)

        // Reads the sender record first; the listener gets both references to continue the
        // transfer.
        senderRef.get().addOnSuccessListener(SendPrivateGiftSenderListener(gift, onResult, senderRef, receiverRef, senderUid, receiverUid)).addOnFailureListener(SendPrivateGiftErrorListener(onResult))
    }

    // 🎰 إرسال هدية لاكي
    fun sendLuckyGift(roomId: String, senderDisplayId: String, senderUid: String, giftId: String, name: String, image: String, sound: String, effect: String, price: Int, quantity: Int, targetType: String, targetMics: List<Int>, onResult: (success: Boolean, msg: String) -> Unit) {
        if (roomId.isEmpty() || senderDisplayId.isEmpty() || senderUid.isEmpty()) { onResult(false, L10n.t("خطأ في الإرسال")); return }
        // Zero or negative price or quantity is rejected before the total is computed.
        if (price <= 0 || quantity <= 0) { onResult(false, L10n.t("هدية غير صالحة")); return }
        // Long avoids Int overflow, for example 50000 × 100000 = 5,000,000,000.
        val totalPrice = price.toLong() * quantity
        lastConfig = SavedConfig(roomId, senderDisplayId, giftId, name, image, sound, effect, price, quantity, targetType, targetMics, isLucky = true, senderUid = senderUid)
        // The try covers only building the references and registering the listeners; a failed read
        // is reported through SendLuckyGiftErrorListener instead.
        try {
        val micsRef = db.getReference("rooms").child(roomId).child("mics")
        val usersRef = db.getReference("users")
        micsRef.get().addOnSuccessListener(SendLuckyGiftSnapListener(usersRef, senderUid, senderDisplayId, targetMics, giftId, roomId, image, sound, effect, totalPrice, quantity, onResult)).addOnFailureListener(SendLuckyGiftErrorListener(onResult))
        } catch (e: Exception) { Log.e("GiftSender", "sendLuckyGift failed", e); onResult(false, "❌ خطأ في الإرسال: ${e.javaClass.simpleName}") }
    }

}
