/*
 * Replaces the shared frame cache with the frames in each snapshot, built through dynamicFrame,
 * then calls onLoaded. A cancelled read resets framesLoaded to false.
 */
package com.valmerix.app

import com.valmerix.rvdb.DataSnapshot
import com.valmerix.rvdb.DatabaseError
import com.valmerix.rvdb.ValueEventListener

class FramesLoadedListener(private val onLoaded: () -> Unit) : ValueEventListener {
    override fun onDataChange(snapshot: DataSnapshot) {
        synchronized(StoreRepository.frameCache) {
        StoreRepository.frameCache.clear()
        // Each frame is stored under its snapshot key, and children without a key are skipped.
        snapshot.children.forEach { child ->
            StoreRepository.frameCache[child.key ?: return@forEach] = StoreRepository.dynamicFrame(child.key!!, child)
        }
    }
        onLoaded()
    }
    override fun onCancelled(error: DatabaseError) { StoreRepository.framesLoaded = false }
}
