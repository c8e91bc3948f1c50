/*
 * A listener pair for value events: onDataChange with a snapshot, onCancelled with an error.
 */
package com.valmerix.rvdb

interface ValueEventListener : EventListener {
    fun onDataChange(snapshot: DataSnapshot)
    fun onCancelled(error: DatabaseError)
}
