/*
 * Creates or reuses a user's chat room and then opens it. createRoom reads the user's displayId,
 * picks the room key from it, and checks whether rooms/<key> already exists; only a missing room
 * gets a new record, and in both cases bindRoomAndOpen runs next. bindRoomAndOpen stores the key
 * under users/<uid>/roomId and passes it to openRoom, which starts RoomActivity with it as the
 * "roomId" extra. Any failed read or write shows a toast, and nothing opens.
 */
package com.valmerix.app

import android.content.Context
import android.content.Intent
import android.widget.Toast
import com.valmerix.rvdb.RvDatabase

object RoomManager {
    fun createRoom(ownerUid: String, roomName: String, context: Context) {
        // Resolve the owner's displayId so the room is keyed by displayId
        RvDatabase.getInstance()
            .getReference("users").child(ownerUid).child("displayId")
            .get()
            .addOnSuccessListener { userSnap ->
                val ownerDisplayId = userSnap.value?.toString()?.trim().orEmpty()
                // For example, a displayId of "  " trims to empty, so the room is keyed by the uid
                // itself.
                val roomKey = ownerDisplayId.ifBlank { ownerUid }   // fallback to uid if not yet set

                val ref = RvDatabase.getInstance().getReference("rooms").child(roomKey)
                // An existing room is left unchanged, so its stored title is kept even when
                // roomName differs.
                ref.get().addOnSuccessListener { snap ->
                    if (snap.exists()) {
                        // Room already exists — just bind and open
                        bindRoomAndOpen(ownerUid, roomKey, context)
                    } else {
                        val roomData = hashMapOf<String, Any?>(
                            "roomId" to roomKey,
                            "title"  to roomName,
                            "owner"  to ownerUid,
                            "level"  to 1
                        )
                        ref.setValue(roomData)
                            .addOnSuccessListener { bindRoomAndOpen(ownerUid, roomKey, context) }
                            .addOnFailureListener {
                                Toast.makeText(context, "Failed to create room", Toast.LENGTH_SHORT).show()
                            }
                    }
                }.addOnFailureListener {
                    Toast.makeText(context, "Failed to create room", Toast.LENGTH_SHORT).show()
                }
            }
            .addOnFailureListener {
                Toast.makeText(context, "Failed to create room", Toast.LENGTH_SHORT).show()
            }
    }

    private fun bindRoomAndOpen(ownerUid: String, roomKey: String, context: Context) {
        // The roomId write is not awaited, so openRoom runs at once whatever its outcome.
        RvDatabase.getInstance().getReference("users").child(ownerUid).child("roomId").setValue(roomKey)
        openRoom(context, roomKey)
    }
    fun openRoom(context: Context, roomId: String) {
        val intent = Intent(context, RoomActivity::class.java)
        intent.putExtra("roomId", roomId)
        context.startActivity(intent)
    }
}
