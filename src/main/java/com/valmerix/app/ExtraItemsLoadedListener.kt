/*
 * Loads the bubble items into the shared bubble cache, the same way BubblesListener does, then
 * calls onLoaded. A cancelled read sets StoreRepository.extraItemsLoaded to false.
 */
package com.valmerix.app

import com.valmerix.rvdb.DataSnapshot
import com.valmerix.rvdb.DatabaseError
import com.valmerix.rvdb.ValueEventListener

class ExtraItemsLoadedListener(private val onLoaded: () -> Unit) : ValueEventListener {
    override fun onDataChange(snapshot: DataSnapshot) {
        synchronized(StoreRepository.bubbleCache) {
            // Keyless children are skipped, and each kept child becomes a "bubbles" item.
            StoreRepository.bubbleCache.clear(); snapshot.children.forEach { c -> val k = c.key ?: return@forEach; StoreRepository.bubbleCache[k] = StoreRepository.dynamicItem(k, "bubbles", c) }
        }
        onLoaded()
    }
    override fun onCancelled(error: DatabaseError) { StoreRepository.extraItemsLoaded = false }
}
