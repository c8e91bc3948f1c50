/*
 * Subscribes to child additions under rooms/{roomId}/gifts and turns each new gift record into one
 * call to the onGift callback. start attaches a listener that skips records timestamped before
 * this receiver was built and records GiftSender claims by key. For the rest it reads the fields
 * as strings, parses a mic list, works out the lucky flag, and then applies the filter on effect,
 * sound and giftId. stop detaches the listener stored by the latest start.
 */
package com.valmerix.app

import com.valmerix.app.gifts.GiftSender
import com.valmerix.rvdb.ChildEventListener
import com.valmerix.rvdb.DataSnapshot
import com.valmerix.rvdb.DatabaseError
import com.valmerix.rvdb.RvDatabase

/**
 * Receives gift events from the realtime database.
 * Listens to rooms/{roomId}/gifts child additions.
 */
class GiftReceiver(
    private val roomId: String,
    private val onGift: (
        sound: String,
        effect: String,
        senderName: String,
        giftId: String,
        displayName: String,
        imageUrl: String,
        targetMics: List<Int>,
        isLuckyOverride: Boolean
    ) -> Unit
) {
    private val db = RvDatabase.getInstance()
    private var listener: ChildEventListener? = null
    /**
     * Captured at construction, not in start, so records written between construction and start
     * still pass the timestamp check.
     */
    private var startTime = System.currentTimeMillis()

    fun start() {
        val giftsRef = db.getReference("rooms").child(roomId).child("gifts")

        listener = object : ChildEventListener {
            override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) {
                // A missing or non-numeric timestamp becomes 0, which is below startTime, so such
                // records are always skipped.
                val timestamp = snapshot.child("timestamp").value?.toString()?.toLongOrNull() ?: 0L
                if (timestamp < startTime) return

                val snapshotKey = snapshot.key
                // When consumeLocalGift returns true for this key, the record produces no
                // callback.
                if (GiftSender.consumeLocalGift(snapshotKey)) {
                    return
                }

                val sound = snapshot.child("sound").value?.toString() ?: ""
                val effect = snapshot.child("effect").value?.toString() ?: ""

                // senderName: prefer "senderName" field, fallback to "senderDisplayId".
                val senderName = snapshot.child("senderName").value?.toString()
                    ?: snapshot.child("senderDisplayId").value?.toString()
                    ?: ""

                // A missing giftId becomes "", which fails the "-" prefix test below.
                val giftId = snapshot.child("giftId").value?.toString() ?: ""
                val displayName = snapshot.child("name").value?.toString() ?: ""

                val targetsRaw = snapshot.child("targetMics").value
                // Accepts a list or a comma-separated string; for example "1, x,3" yields [1, 3],
                // and any other type yields an empty list.
                val targetMics = when (targetsRaw) {
                    is List<*> -> targetsRaw.mapNotNull { it.toString().toIntOrNull() }
                    is String -> targetsRaw.split(",").mapNotNull { it.trim().toIntOrNull() }
                    else -> emptyList()
                }

                val imageUrl = snapshot.child("image").value?.toString() ?: ""

                // Lucky if flagged explicitly, typed as "lucky", or in the local lucky-gift set.
                val isLuckyGift = snapshot.child("isLuckyGift").value as? Boolean == true ||
                    snapshot.child("type").value?.toString() == "lucky" ||
                    GiftComboButton.isLuckyGiftStatic(giftId)

                // Show effect animation if:
                // 1. There's an effect URL
                // 2. There's a sound URL
                // 3. giftId starts with "-"
                if (effect.isNotEmpty() || sound.isNotEmpty() || giftId.startsWith("-")) {
                    // Absent text fields arrive as empty strings, never null.
                    onGift(
                        sound,
                        effect,
                        senderName,
                        giftId,
                        displayName,
                        imageUrl,
                        targetMics,
                        isLuckyGift
                    )
                }
            }

            // Edits, moves and removals of gift records never re-fire the callback, and a
            // cancelled listener is ignored without reporting.
            override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) {}
            override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) {}
            override fun onChildRemoved(snapshot: DataSnapshot) {}
            override fun onCancelled(error: DatabaseError) {}
        }
        giftsRef.addChildEventListener(listener!!)
    }

    fun stop() {
        // If start never ran, listener is null and stop does nothing; the path is rebuilt the same
        // way as in start.
        listener?.let {
            db.getReference("rooms").child(roomId).child("gifts")
                .removeEventListener(it)
        }
    }
}
