/*
 * Replaces the shared VIP cache with the snapshot's items tagged "vip" and calls back nobody. A
 * cancelled read sets StoreRepository.extraItemsLoaded to false.
 */
package com.valmerix.app

import com.valmerix.rvdb.DataSnapshot
import com.valmerix.rvdb.DatabaseError
import com.valmerix.rvdb.ValueEventListener

internal class VipItemsLoadedListener : ValueEventListener {
  /**
   * Unlike VipListener, no callback follows the refill.
   */
  override fun onDataChange(snapshot: DataSnapshot) {
    synchronized(StoreRepository.vipCache) {
      StoreRepository.vipCache.clear()
      snapshot.children.forEach { child ->
        val key = child.key ?: return@forEach
        StoreRepository.vipCache[key] = StoreRepository.dynamicItem(key, "vip", child)
      }
    }
  }

  override fun onCancelled(error: DatabaseError) {
    StoreRepository.extraItemsLoaded = false
  }
}
