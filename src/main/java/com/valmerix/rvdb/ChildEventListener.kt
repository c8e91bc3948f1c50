package com.valmerix.rvdb

/**
 * Listener for the children of a node: [Query.addChildEventListener] diffs each value it receives
 * against the one before and reports the children added, changed and removed.
 */
interface ChildEventListener : EventListener {
    fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?)
    fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?)
    fun onChildRemoved(snapshot: DataSnapshot)
    fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?)
    fun onCancelled(error: DatabaseError)
}
