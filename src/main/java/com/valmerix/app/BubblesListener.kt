/*
 * Rebuilds the shared bubble cache from each database snapshot, replacing every entry, then calls
 * onChanged so the caller can react to the new contents.
 */
package com.valmerix.app

import com.valmerix.rvdb.DataSnapshot
import com.valmerix.rvdb.DatabaseError
import com.valmerix.rvdb.ValueEventListener

class BubblesListener(private val onChanged: () -> Unit) : ValueEventListener {
    override fun onDataChange(snapshot: DataSnapshot) {
        // Clearing and refilling under the map's own lock makes the swap a single step for any
        // code that locks the same map.
        synchronized(StoreRepository.bubbleCache) {
            StoreRepository.bubbleCache.clear()
            snapshot.children.forEach { child ->
                val key = child.key ?: return@forEach
                StoreRepository.bubbleCache[key] = StoreRepository.dynamicItem(key, "bubbles", child)
            }
        }
        onChanged()
    }
    override fun onCancelled(error: DatabaseError) {}
}
