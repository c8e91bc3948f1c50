/*
 * Turns one pair snapshot into a (support, level) report; cancellation reports zero support and
 * level 1.
 */
package com.valmerix.app

import com.valmerix.rvdb.DataSnapshot
import com.valmerix.rvdb.DatabaseError
import com.valmerix.rvdb.ValueEventListener

class CpLevelListener(
    private val onLoaded: (Long, Int) -> Unit
) : ValueEventListener {
    override fun onDataChange(snap: DataSnapshot) {
        val sup = (snap.child("support").value as? Number)?.toLong() ?: 0L
        // A stored level wins; without one, level comes from support via CpManager.cpLevelFor.
        val lvl = (snap.child("level").value as? Number)?.toInt() ?: CpManager.cpLevelFor(sup)
        onLoaded(sup, lvl)
    }
    override fun onCancelled(error: DatabaseError) { onLoaded(0L, 1) }
}
