/*
 * Maps a display ID to an internal uid through asynchronous RVDB reads, and keeps results in an
 * in-memory cache for three minutes. findUidByDisplayId checks the cache first, then a users query
 * on displayId, then a special owner record whose expiry is still in the future, and then a
 * specialIds givenTo pointer that is resolved by a second users query. findUserByDisplayId returns
 * the whole user snapshot, and uses findUidByDisplayId as its fallback. Every branch ends by
 * calling onFound once, with null for blank input, no match, or any failed read.
 */
package com.valmerix.app

import com.valmerix.rvdb.DataSnapshot
import com.valmerix.rvdb.DatabaseReference
import java.util.concurrent.ConcurrentHashMap

/**
 * Resolves a user's display RV-ID to the user's internal RVDB uid.
 *
 * Some special RV-ID owners are not found by a plain query on users, so we try
 * multiple sources:
 *   1. users where displayId == <displayId>   (normal user accounts)
 *   2. specialOwners/<displayId>  (non-expired special owner claim)
 *   3. specialIds/<displayId>.givenTo  (RV-ID given to another user)
 */
object UserResolver {

    /** In-memory cache: displayId -> (uid, timestamp). */
    private val uidCache = ConcurrentHashMap<String, Pair<String, Long>>()
    /**
     * 3 × 60 × 1000 = 180000 ms, measured from the moment an entry is stored.
     */
    private const val UID_TTL_MS = 3 * 60 * 1000L // 3 minutes

    /**
     * Expired entries are removed on read, not in the background. For example, an entry stored at
     * t=1000 is still returned at t=181000, because the difference is not above 180000. At
     * t=181001 it is removed and null is returned.
     */
    private fun cachedUid(displayId: String): String? {
        val cached = uidCache[displayId] ?: return null
        if (System.currentTimeMillis() - cached.second > UID_TTL_MS) {
            uidCache.remove(displayId)
            return null
        }
        return cached.first
    }

    /**
     * Only non-blank keys and uids are stored, so lookups that end in null are never cached and
     * are queried again on every call.
     */
    private fun cacheUid(displayId: String, uid: String?) {
        if (displayId.isNotBlank() && !uid.isNullOrBlank()) {
            uidCache[displayId] = uid to System.currentTimeMillis()
        }
    }

    /** Resolve displayId -> uid using all known sources. */
    fun findUidByDisplayId(
        db: DatabaseReference,
        displayId: String,
        onFound: (uid: String?) -> Unit
    ) {
        // A blank ID gets an answer at once, without any database read.
        if (displayId.isBlank()) {
            onFound(null)
            return
        }
        val cached = cachedUid(displayId)
        if (cached != null) {
            onFound(cached)
            return
        }

        // 1. users where displayId == <value>
        val usersOfApp = db.child("users")
            .orderByChild("displayId")
            .equalTo(displayId)

        usersOfApp.get()
            .addOnSuccessListener { snapshot ->
                val uid = snapshot.children.firstOrNull()?.key
                // If several users share the same displayId, the key of the first child returned
                // by the query is used.
                if (uid != null) {
                    cacheUid(displayId, uid)
                    onFound(uid)
                    return@addOnSuccessListener
                }

                // 2. specialOwners/<displayId> with non-expired claim
                db.child("specialOwners").child(displayId).get()
                    .addOnSuccessListener { ownerSnap ->
                        val expiry = ownerSnap.child("expiry").value as? Number
                        // A missing or non-numeric expiry counts as 0, which skips this branch.
                        // Expiry is compared as epoch milliseconds against the device clock. A
                        // live claim ends the search even when its uid is missing, and in that
                        // case the caller gets null and nothing is cached.
                        if ((expiry?.toLong() ?: 0L) > System.currentTimeMillis()) {
                            val ownerUid = ownerSnap.child("uid").value?.toString()
                            cacheUid(displayId, ownerUid)
                            onFound(ownerUid)
                            return@addOnSuccessListener
                        }

                        // 3. specialIds/<displayId>.givenTo
                        db.child("specialIds").child(displayId).child("givenTo").get()
                            .addOnSuccessListener { givenToSnap ->
                                val givenToDisplayId = givenToSnap.value?.toString()
                                // givenTo holds another display ID, not a uid. It is turned into a
                                // uid by a second users query.
                                if (!givenToDisplayId.isNullOrBlank()) {
                                    // Find user with this displayId
                                    db.child("users")
                                        .orderByChild("displayId")
                                        .equalTo(givenToDisplayId)
                                        .get()
                                        .addOnSuccessListener { userSnap ->
                                            val uid = userSnap.children.firstOrNull()?.key
                                            // The result is cached under the original display ID,
                                            // not under givenToDisplayId, so the next lookup of
                                            // the original ID hits the cache.
                                            cacheUid(displayId, uid)
                                            onFound(uid)
                                        }
                                        .addOnFailureListener { onFound(null) }
                                } else {
                                    onFound(null)
                                }
                            }
                            .addOnFailureListener { onFound(null) }
                    }
                    .addOnFailureListener { onFound(null) }
            }
            .addOnFailureListener { onFound(null) }
    }

    /** Resolve displayId -> full DataSnapshot of users/<uid>. */
    fun findUserByDisplayId(
        db: DatabaseReference,
        displayId: String,
        onFound: (DataSnapshot?) -> Unit
    ) {
        if (displayId.isBlank()) {
            onFound(null)
            return
        }

        // Fast path: uid already cached, load users/<uid> directly.
        val cached = cachedUid(displayId)
        // A cache hit skips the displayId query and reads users/<uid> directly.
        if (cached != null) {
            db.child("users").child(cached).get()
                .addOnSuccessListener { onFound(it) }
                .addOnFailureListener { onFound(null) }
            return
        }

        db.child("users")
            .orderByChild("displayId")
            .equalTo(displayId)
            .get()
            .addOnSuccessListener { snap ->
                val userSnap = snap.children.firstOrNull()
                if (userSnap != null) {
                    // Caching here lets later findUidByDisplayId calls for the same ID skip their
                    // queries.
                    cacheUid(displayId, userSnap.key)
                    onFound(userSnap)
                    return@addOnSuccessListener
                }

                // Fallback: resolve to uid first via the standard pipeline.
                findUidByDisplayId(db, displayId) { uid ->
                    if (uid == null) {
                        onFound(null)
                        return@findUidByDisplayId
                    }
                    // A uid found through specialOwners or specialIds is loaded by direct path, so
                    // the caller still receives a full user snapshot.
                    db.child("users").child(uid).get()
                        .addOnSuccessListener { onFound(it) }
                        .addOnFailureListener { onFound(null) }
                }
            }
            .addOnFailureListener { onFound(null) }
    }
}
