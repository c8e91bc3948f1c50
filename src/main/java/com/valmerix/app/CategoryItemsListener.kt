/*
 * Fills a caller-supplied item map from a database snapshot and tags each item with the given
 * category, so one class serves any category's cache. onLoaded runs once the lock is released.
 */
package com.valmerix.app

import com.valmerix.rvdb.DataSnapshot
import com.valmerix.rvdb.DatabaseError
import com.valmerix.rvdb.ValueEventListener
import java.util.HashMap

internal class CategoryItemsListener(private val cache: HashMap<String, StoreRepository.DynamicItem>, private val onLoaded: () -> Unit, private val category: String) : ValueEventListener {
    override fun onDataChange(snapshot: DataSnapshot) {
        synchronized(cache) {
            cache.clear()
            // Children whose key is null are skipped, so the map holds only keyed entries.
            snapshot.children.forEach { child ->
                val key = child.key ?: return@forEach
                cache[key] = StoreRepository.dynamicItem(key, category, child)
            }
        }
        onLoaded()
    }
    override fun onCancelled(error: DatabaseError) {}
}
