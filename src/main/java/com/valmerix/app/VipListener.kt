/*
 * Refills the shared VIP cache from each snapshot, tagging items "vip", then calls onChanged.
 * Cancellation is ignored, so the cache keeps its previous items.
 */
package com.valmerix.app

import com.valmerix.rvdb.DataSnapshot
import com.valmerix.rvdb.DatabaseError
import com.valmerix.rvdb.ValueEventListener

class VipListener(private val onChanged: () -> Unit) : ValueEventListener {
  override fun onDataChange(snapshot: DataSnapshot) {
    synchronized(StoreRepository.vipCache) {
      StoreRepository.vipCache.clear()
      // Entries with a null key are skipped.
      snapshot.children.forEach { child ->
        val key = child.key ?: return@forEach
        StoreRepository.vipCache[key] = StoreRepository.dynamicItem(key, "vip", child)
      }
    }
    onChanged()
  }

  override fun onCancelled(error: DatabaseError) {}
}
