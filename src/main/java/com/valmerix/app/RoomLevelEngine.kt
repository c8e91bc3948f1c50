package com.valmerix.app

import com.valmerix.rvdb.DataSnapshot
import com.valmerix.rvdb.DatabaseError
import com.valmerix.rvdb.DatabaseReference
import com.valmerix.rvdb.MutableData
import com.valmerix.rvdb.Transaction

/**
 * ValmeRix — Room Level Engine
 *
 * المحرك المركزي لحساب مستوى أي غرفة في ValmeRix، على مرحلتين:
 *   • المستويات 1–9  (الأولى):  كل مستوى يحتاج 500,000 دعم إضافي
 *   • المستويات 10+ (الثانية):  كل مستوى يحتاج 2,000,000 دعم إضافي
 */
object RoomLevelEngine {

    // ───── عتبات المستويات ─────
    const val FIRST_STEP = 500_000L      // دعم مطلوب لكل مستوى في الفترة الأولى (1→9)
    const val NEXT_STEP  = 2_000_000L    // دعم مطلوب لكل مستوى بعد الـ 9

    /**
     * 9 × 500,000 = 4,500,000. Support up to and including this value stays in the
     * 500,000-per-level band.
     */
    private const val FIRST_BLOCK = FIRST_STEP * 9   // 4,500,000 — نهاية الفترة الأولى

    /** نتيجة الحساب: المستوى + العنوان + إجمالي الدعم */
    data class LevelInfo(
        val level: Int,
        val title: String,
        val totalSupport: Long
    )

    /** يحسب المستوى الرقمي من إجمالي الدعم (يبدأ من 1 دائماً) */
    fun levelFor(totalSupport: Long): Int {
        /**
         * Zero or negative support takes the first branch and gives level 1.
         */
        return when {
            totalSupport < FIRST_STEP      -> 1
            // Integer division gives 499,999 → 1, 500,000 → 2 and 4,500,000 → 10.
            totalSupport <= FIRST_BLOCK     -> ((totalSupport / FIRST_STEP).toInt()) + 1 // 1..10
            else -> {
                // بعد الـ 9:
                val after = totalSupport - FIRST_BLOCK           // ما تجاوز الـ 4,500,000
                // 4,500,001 → after 1 → 10. 6,500,000 → after 2,000,000 → 11.
                val extra = (after / NEXT_STEP).toInt()          // خطوات الـ 2M الإضافية
                10 + extra                                       // 10, 11, 12 ...
            }
        }
    }

    /** دعم مطلوب للوصول للمستوى التالي */
    fun nextLevelSupport(totalSupport: Long): Long {
        val level = levelFor(totalSupport)
        // Returns the total needed for the next level, not the amount still missing. Level 9 →
        // 4,500,000; level 10 → 4,500,000 + 2,000,000 = 6,500,000.
        return if (level < 10) level * FIRST_STEP else FIRST_BLOCK + (level - 9) * NEXT_STEP
    }

    /** يحسب LevelInfo كامل من إجمالي الدعم */
    fun calculate(totalSupport: Long): LevelInfo {
        val level = levelFor(totalSupport)
        return LevelInfo(level, title(level), totalSupport)
    }

    /**
     * يسجّل إضافة دعم للغرفة داخل transaction ذرّية.
     *
     * - يُحدّث room.stats.support و room.stats.gifts و room.stats.lastActivity
     * - بعد نجاح الـ transaction، يحسب المستوى الجديد
     * - إذا تغيّر المستوى يكتب room.level = newLevel (max فقط)
     * - عند level-up يبعث رسالة chat للجميع (type = "levelup")
     *
     * @param db        مرجع قاعدة البيانات
     * @param roomId    معرّف الغرفة
     * @param addedSupport  قيمة الدعم المضاف
     * @param addedGifts    عدد الهدايا (لزيادة stats.gifts)
     * @param giftKey      مفتاح الهدية (اختياري)
     * @param giftRecord   بيانات سجل الهدية (اختياري)
     */
    fun trackGiftSupport(
        db: DatabaseReference,
        roomId: String,
        addedSupport: Long,
        addedGifts: Long,
        giftKey: String? = null,
        giftRecord: HashMap<String, Any?>? = null
    ) {
        // An empty id returns without writing anything.
        if (roomId.isEmpty()) return
        val roomRef = db.child("rooms").child(roomId)

        // سجل الهدية (إن وُجد) يُمرَّر مع الـ transaction
        val updates = mutableMapOf<String, Any>()
        // The gift entry is attached only when both key and record are given.
        if (giftKey != null && giftRecord != null) {
            updates["giftRecord"] = mapOf("key" to giftKey, "data" to giftRecord)
        }

        // Set on every run of doTransaction, and read only after an error-free, committed
        // completion.
        var newTotal = 0L
        roomRef.child("stats").runTransaction(object : Transaction.Handler {
            override fun doTransaction(current: MutableData): Transaction.Result {
                // Missing or non-numeric stored values count as 0.
                val curSupport = (current.child("support").value as? Number)?.toLong() ?: 0L
                val curGifts   = (current.child("gifts").value as? Number)?.toLong() ?: 0L
                val support = curSupport + addedSupport
                newTotal = support
                current.child("support").value   = support
                current.child("gifts").value     = curGifts + addedGifts
                current.child("lastActivity").value = System.currentTimeMillis()
                return Transaction.success(current)
            }
            override fun onComplete(
                error: DatabaseError?,
                committed: Boolean,
                data: DataSnapshot?
            ) {
                // The level is touched only after the support total is committed. A failed or
                // aborted update leaves level and chat unchanged.
                if (error == null && committed) {
                    applyLevel(roomRef, newTotal)
                }
            }
        }, updates)
    }

    /**
     * يكتب room.level (max only) ويبعث رسالة تهنئة عند level-up.
     */
    private fun applyLevel(roomRef: DatabaseReference, totalSupport: Long) {
        val newLevel = levelFor(totalSupport)
        val levelRef = roomRef.child("level")
        levelRef.runTransaction(object : Transaction.Handler {
            override fun doTransaction(current: MutableData): Transaction.Result {
                // A missing level counts as 1. A numeric string such as "3.0" parses to 3.
                val curLevel = (current.value as? Number)?.toInt()
                    ?: current.value?.toString()?.toDoubleOrNull()?.toInt() ?: 1
                // The level only rises. An equal or lower level aborts, so nothing is written and
                // no chat message is sent.
                return if (newLevel > curLevel) {
                    current.value = newLevel
                    Transaction.success(current)
                } else {
                    Transaction.abort()
                }
            }
            override fun onComplete(error: DatabaseError?, committed: Boolean, data: DataSnapshot?) {
                if (error == null && committed && data != null) {
                    // The message uses the committed value rather than newLevel. An unreadable
                    // value sends nothing.
                    val lvl = (data.value as? Number)?.toInt()
                        ?: data.value?.toString()?.toDoubleOrNull()?.toInt() ?: return
                    val msg = mapOf(
                        "sender"    to "SYSTEM",
                        "senderName" to "النظام",
                        "text"      to "⭐ ${title(lvl)} — Level $lvl",
                        "type"      to "levelup",
                        "level"     to lvl,
                        "timestamp" to System.currentTimeMillis()
                    )
                    // levelRef.parent is the room, so the message lands under rooms/<roomId>/chat.
                    levelRef.parent?.child("chat")?.push()?.setValue(msg)
                }
            }
        })
    }

    // ───── Level Title helper ─────
    fun title(level: Int): String = when {
        // Checked from the highest threshold down. Reordering would let a lower threshold catch
        // higher levels.
        level >= 50 -> "Legend"
        level >= 30 -> "Master"
        level >= 20 -> "Veteran"
        level >= 10 -> "Active"
        level >= 5  -> "Rising"
        else        -> "Newcomer"
    }
}
