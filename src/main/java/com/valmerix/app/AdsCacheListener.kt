/*
 * Rebuilds StoreRepository.adCache from a snapshot, with one dynamicEntry per keyed child, then
 * signals onLoaded; a cancelled listener clears adsLoaded instead.
 */
package com.valmerix.app

import com.valmerix.rvdb.DataSnapshot
import com.valmerix.rvdb.DatabaseError
import com.valmerix.rvdb.ValueEventListener

class AdsCacheListener(private val onLoaded: () -> Unit) : ValueEventListener {
    override fun onDataChange(snapshot: DataSnapshot) {
        // Clearing and refilling under a single lock keeps other users of this lock from seeing a
        // half-built cache.
        synchronized(StoreRepository.adCache) {
            StoreRepository.adCache.clear()
            for (child in snapshot.children) {
                val titleKey = child.key ?: continue
                StoreRepository.adCache[titleKey] = StoreRepository.dynamicEntry(titleKey, child)
            }
        }
        onLoaded()
    }
    override fun onCancelled(error: DatabaseError) {
        StoreRepository.adsLoaded = false
    }
}
