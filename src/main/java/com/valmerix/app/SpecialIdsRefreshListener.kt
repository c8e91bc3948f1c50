/*
 * Performs the same refill of the special cache as SpecialIdsLoadedListener, but ignores
 * cancellation and leaves specialsLoaded untouched.
 */
package com.valmerix.app

import com.valmerix.rvdb.DataSnapshot
import com.valmerix.rvdb.DatabaseError
import com.valmerix.rvdb.ValueEventListener

internal class SpecialIdsRefreshListener(private val onLoaded: () -> Unit) : ValueEventListener {
    override fun onDataChange(snapshot: DataSnapshot) {
        synchronized(StoreRepository.specialCache) {
            StoreRepository.specialCache.clear()
            snapshot.children.forEach { child ->
                val key = child.key ?: return@forEach
                StoreRepository.specialCache[key] = StoreRepository.specialItem(key, child)
            }
        }
        // onLoaded runs only after the cache is rebuilt and its lock released.
        onLoaded()
    }
    override fun onCancelled(error: DatabaseError) {}
}
