/*
 * Passes each snapshot from the listened special-ids node straight to
 * RoomActivity.setMySpecialIds. A cancelled listener is ignored and changes nothing.
 */
package com.valmerix.app

import com.valmerix.rvdb.DataSnapshot
import com.valmerix.rvdb.DatabaseError
import com.valmerix.rvdb.ValueEventListener

internal class SpecialIdsListener(
    private val activity: RoomActivity
) : ValueEventListener {
    override fun onDataChange(specialSnap: DataSnapshot) {
        activity.setMySpecialIds(specialSnap)
    }
    override fun onCancelled(error: DatabaseError) {}
}
