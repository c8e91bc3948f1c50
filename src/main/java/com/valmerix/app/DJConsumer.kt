/*
 * Listens to a room's dj node in the RV database and reports the song title, the play state and
 * whether another user is DJing through three callbacks. start registers one value listener and
 * keeps it so that stopListener can detach it from the same path.
 */
package com.valmerix.app

import android.content.Context

import com.valmerix.rvdb.DataSnapshot
import com.valmerix.rvdb.DatabaseError
import com.valmerix.rvdb.ValueEventListener
import com.valmerix.rvdb.RvDatabase

class DJConsumer(
    private val roomId: String,
    private val context: Context,
    private val myDisplayId: String,
    private val onSongChanged: (title: String) -> Unit,
    private val onStatusChanged: (playing: Boolean) -> Unit,
    private val onDjActive: (active: Boolean) -> Unit
) {
    private var listener: ValueEventListener? = null

    fun start() {
        val djRef = RvDatabase.getInstance().getReference().child("rooms").child(roomId).child("dj")
        val djListener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // Missing fields fall back to stopped and empty, so an absent dj node reads as
                // nothing playing.
                val status = snapshot.child("status").value?.toString() ?: "stopped"
                val title = snapshot.child("title").value?.toString() ?: ""
                val djId = snapshot.child("djId").value?.toString() ?: ""

                // أنا الدي جي نفسي: لا أستمع لبثّي
                if (djId == myDisplayId) { onDjActive(false); return }

                // An empty title leaves the last reported song as it is.
                if (title.isNotEmpty()) onSongChanged(title)
                // A status other than these three fires no status callback.
                when (status) {
                    "playing" -> { onStatusChanged(true); onDjActive(true) }
                    "paused" -> { onStatusChanged(false); onDjActive(false) }
                    "stopped" -> { onStatusChanged(false); onDjActive(false) }
                }
            }
            override fun onCancelled(error: DatabaseError) {}
        }
        listener = djListener
        djRef.addValueEventListener(djListener)
    }

    fun stopListener() {
        listener?.let {
            RvDatabase.getInstance().getReference().child("rooms").child(roomId).child("dj").removeEventListener(it)
        }
        listener = null
    }
}
