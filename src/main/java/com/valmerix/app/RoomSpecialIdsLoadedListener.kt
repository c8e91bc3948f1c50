/*
 * Rebuilds the room special cache from a snapshot through roomSpecialItem while holding the map's
 * lock. onLoaded is called outside the lock, and a cancelled read marks roomSpecialsLoaded false.
 */
package com.valmerix.app

import com.valmerix.rvdb.DataSnapshot
import com.valmerix.rvdb.DatabaseError
import com.valmerix.rvdb.ValueEventListener

internal class RoomSpecialIdsLoadedListener(private val onLoaded: () -> Unit) : ValueEventListener {
  override fun onDataChange(snapshot: DataSnapshot) {
    synchronized(StoreRepository.roomSpecialCache) {
      StoreRepository.roomSpecialCache.clear()
      snapshot.children.forEach { child ->
        val key = child.key ?: return@forEach
        StoreRepository.roomSpecialCache[key] = StoreRepository.roomSpecialItem(key, child)
      }
    }
    onLoaded()
  }

  /**
   * Only the flag changes here, and the cache keeps its last contents.
   */
  override fun onCancelled(error: DatabaseError) {
    StoreRepository.roomSpecialsLoaded = false
  }
}
