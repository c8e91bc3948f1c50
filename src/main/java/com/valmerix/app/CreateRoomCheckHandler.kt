/*
 * Reads a stored room id from the snapshot and either fetches that room, passing the result to
 * OpenRoomOrCreateHandler, or shows the create-room dialog.
 */
package com.valmerix.app

import com.valmerix.rvdb.DataSnapshot
import com.valmerix.rvdb.RvDatabase

/**
 * يفتح أو ينشئ الروم بشكل تسلسلي
 */
internal class CreateRoomCheckHandler(
    private val db: RvDatabase,
    private val fragment: RoomsFragment,
    private val uid: String
) : (DataSnapshot) -> Unit {

    override fun invoke(snap: DataSnapshot) {
        val roomId = snap.value?.toString()
        // A null value and an empty string both lead to the create-room dialog.
        if (!roomId.isNullOrEmpty()) {
            db.getReference("rooms").child(roomId).get()
                .addOnSuccessListener(OpenRoomOrCreateHandler(fragment, roomId, uid))
        } else {
            fragment.showCreateRoomDialog(uid)
        }
    }
}
