/*
 * Keeps activity.myGlobalRank in step with a database value. Each change stores the value as text,
 * and a cancelled listener resets it to empty.
 */
package com.valmerix.app

import com.valmerix.rvdb.DataSnapshot
import com.valmerix.rvdb.DatabaseError
import com.valmerix.rvdb.ValueEventListener

internal class RankListener(
    private val activity: RoomActivity
) : ValueEventListener {
    override fun onDataChange(rankSnap: DataSnapshot) {
        activity.myGlobalRank = rankSnap.value?.toString() ?: ""
    }
    override fun onCancelled(error: DatabaseError) {
        activity.myGlobalRank = ""
    }
}
