package com.valmerix.app

import com.valmerix.rvdb.DataSnapshot

/**
 * يفحص الروم فإذا لم يكن موجودًا يقوم بعرض نافذة الإنشاء
 */
internal class OpenRoomOrCreateHandler(
    private val fragment: RoomsFragment,
    private val roomId: String,
    private val uid: String
) : (DataSnapshot) -> Unit {

    override fun invoke(roomSnap: DataSnapshot) {
        // An id whose room no longer exists falls back to the create dialog.
        if (roomSnap.exists()) {
            RoomManager.openRoom(fragment.requireContext(), roomId)
        } else {
            fragment.showCreateRoomDialog(uid)
        }
    }
}
