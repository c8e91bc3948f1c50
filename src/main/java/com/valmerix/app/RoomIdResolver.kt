/*
 * Turns typed input into a room id, and reads a room's active special id and that id's color.
 * findRoomIdById chains database reads, and each read starts only after the one before finds
 * nothing. Every branch ends in one callback call, which is null when a read fails or nothing
 * matches. The map-based helpers defer to StoreRepository. The snapshot-based helpers scan the
 * "roomSpecialId" section for an entry whose expiry is after now.
 */
package com.valmerix.app

import com.valmerix.rvdb.DataSnapshot
import com.valmerix.rvdb.DatabaseReference

object RoomIdResolver {

    // Tries, in order: a room with this id, an unexpired special id owner entry,
    // a special id given to a room that still has it active, and a room with this title.
    fun findRoomIdById(db: DatabaseReference, input: String, result: (String?) -> Unit) {
        // Trimming makes "  abc " and "abc" look up the same node, and blank input is answered
        // with null without any read.
        val trimmed = input.trim()
        if (trimmed.isEmpty()) { result(null); return }
        db.child("rooms").child(trimmed).get()
            .addOnSuccessListener { snap ->
                if (snap.exists()) { result(trimmed); return@addOnSuccessListener }
                db.child("roomSpecialOwners").child(trimmed).get()
                    .addOnSuccessListener { own ->
                        val roomId = own.child("roomId").value?.toString()?.trim().orEmpty()
                        // A missing or non-numeric expiry becomes 0, which is always in the past,
                        // so such an owner entry is passed over.
                        val expiry = (own.child("expiry").value as? Number)?.toLong() ?: 0L
                        if (roomId.isNotEmpty() && expiry > System.currentTimeMillis()) {
                            result(roomId); return@addOnSuccessListener
                        }
                        db.child("roomSpecialIds").child(trimmed).get()
                            .addOnSuccessListener { cat ->
                                val givenTo = cat.child("givenToRoom").value?.toString()?.trim().orEmpty()
                                if (givenTo.isNotEmpty()) {
                                    // The special id counts only while the receiving room's own
                                    // active entry for it has a future expiry; otherwise null is
                                    // reported and the title search never runs.
                                    db.child("rooms").child(givenTo).child("active").child("roomSpecialId").child(trimmed).get()
                                        .addOnSuccessListener { valSnap ->
                                            val exp = (valSnap.value as? Number)?.toLong() ?: 0L
                                            result(if (exp > System.currentTimeMillis()) givenTo else null)
                                        }
                                        .addOnFailureListener { result(null) }
                                    // Returning here keeps the title lookup from calling result a
                                    // second time.
                                    return@addOnSuccessListener
                                }
                                // The title must equal the stored value exactly, and
                                // limitToFirst(1) means that with duplicate titles only one key
                                // comes back.
                                db.child("rooms").orderByChild("title").equalTo(trimmed).limitToFirst(1).get()
                                    .addOnSuccessListener { t2 -> result(t2.children.firstOrNull()?.key) }
                                    .addOnFailureListener { result(null) }
                            }
                            .addOnFailureListener { result(null) }
                    }
                    .addOnFailureListener { result(null) }
            }
            .addOnFailureListener { result(null) }
    }

    fun baseIdForRoom(roomId: String, active: Map<String, String>): String {
        val item = StoreRepository.activeRoomSpecialItem(active)
        // Falls back to the room's own id when StoreRepository finds no active special item.
        return item?.id ?: roomId
    }

    fun specialColor(active: Map<String, String>): Int {
        val item = StoreRepository.activeRoomSpecialItem(active)
        // 0 means no special item is active.
        return item?.color ?: 0
    }

    /**
     * The first child whose expiry is after now wins: an entry expiring at now+5000 returns its
     * key, while one stored as 0 is skipped.
     */
    fun baseIdFromSnapshot(roomId: String, activeSnap: DataSnapshot): String {
        val now = System.currentTimeMillis()
        activeSnap.children.forEach { section ->
            if (section.key == "roomSpecialId") {
                section.children.forEach { child ->
                    val id = child.key ?: return@forEach
                    val expiry = (child.value as? Number)?.toLong() ?: 0L
                    if (expiry > now) return id
                }
            }
        }
        return roomId
    }

    fun colorFromSnapshot(activeSnap: DataSnapshot): Int {
        val now = System.currentTimeMillis()
        activeSnap.children.forEach { section ->
            if (section.key == "roomSpecialId") {
                section.children.forEach { child ->
                    val id = child.key ?: return@forEach
                    val expiry = (child.value as? Number)?.toLong() ?: 0L
                    // The scan stops at the first unexpired id, and 0 is returned if that id has
                    // no catalog item.
                    if (expiry > now) return StoreRepository.roomSpecialItemById(id)?.color ?: 0
                }
            }
        }
        return 0
    }
}
