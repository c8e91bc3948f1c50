/*
 * Watches a room's activeEffects node, hands each entry that has a numeric micIndex to onEffect
 * once, then deletes that entry. handledKeys remembers delivered keys, so snapshots that arrive
 * before the delete lands do not fire again.
 */
package com.valmerix.app

import com.valmerix.rvdb.DataSnapshot
import com.valmerix.rvdb.DatabaseError
import com.valmerix.rvdb.RvDatabase
import com.valmerix.rvdb.ValueEventListener

class RoomEffectsListener(
    private val roomId: String,
    private val onEffect: (micIndex: Int, effect: String, type: String) -> Unit
) {
    private val db = RvDatabase.getInstance()
    private var listener: ValueEventListener? = null
    private val handledKeys = mutableSetOf<String?>()

    fun start() {
        val ref = db.getReference("rooms").child(roomId).child("activeEffects")
        listener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // Drops keys no longer present in the node, so the set stays bounded.
                handledKeys.retainAll(snapshot.children.map { it.key })
                snapshot.children.forEach { child ->
                    val micIndex = child.child("micIndex").value?.toString()?.toIntOrNull() ?: return@forEach
                    // add returns false for a key that was already delivered.
                    if (!handledKeys.add(child.key)) return@forEach
                    val effectName = child.child("effect").value?.toString() ?: ""
                    val effectType = child.child("type").value?.toString() ?: ""
                    onEffect(micIndex, effectName, effectType)
                    child.ref.removeValue()
                }
            }
            override fun onCancelled(error: DatabaseError) {}
        }
        ref.addValueEventListener(listener!!)
    }

    fun stop() {
        listener?.let {
            db.getReference("rooms").child(roomId).child("activeEffects").removeEventListener(it)
        }
    }
}
