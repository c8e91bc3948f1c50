/*
 * Refills the shared special cache from each snapshot using specialItem, then fires onLoaded. If
 * the read is cancelled, specialsLoaded goes back to false and the cache is left as it was.
 */
package com.valmerix.app

import com.valmerix.rvdb.DataSnapshot
import com.valmerix.rvdb.DatabaseError
import com.valmerix.rvdb.ValueEventListener

class SpecialIdsLoadedListener(private val onLoaded: () -> Unit) : ValueEventListener {
  override fun onDataChange(snapshot: DataSnapshot) {
    synchronized(StoreRepository.specialCache) {
      StoreRepository.specialCache.clear()
      // Keyless children are dropped.
      snapshot.children.forEach { child ->
        val key = child.key ?: return@forEach
        StoreRepository.specialCache[key] = StoreRepository.specialItem(key, child)
      }
    }
    onLoaded()
  }
  override fun onCancelled(error: DatabaseError) { StoreRepository.specialsLoaded = false }
}
