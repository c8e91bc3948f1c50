/*
 * Keeps a room's stage seats in rvdb under rooms/<roomId>/stage: a config node holds maxSeats, and
 * a seats node holds entries keyed seat_1 to seat_N. getStageConfig reads the seat count once, and
 * setupSeats wipes the seats node and then rebuilds it. joinSeat and leaveSeat claim or clear a
 * single seat inside a transaction, so the occupancy check and the write happen together.
 * updateSeat merges fields with no check at all. Every call is asynchronous, and results come back
 * only through callbacks.
 */
package com.valmerix.app

import com.valmerix.rvdb.DataSnapshot
import com.valmerix.rvdb.DatabaseError
import com.valmerix.rvdb.DatabaseReference
import com.valmerix.rvdb.RvDatabase
import com.valmerix.rvdb.ValueEventListener

/**
 * StageManager - Stage data ko live sync karta hai
 *
 * rvdb:
 * rooms/room123/stage/config/maxSeats
 * rooms/room123/stage/seats/seat_1/userId
 * rooms/room123/stage/seats/seat_1/name
 * rooms/room123/stage/seats/seat_1/role
 * rooms/room123/stage/seats/seat_1/micOn
 * rooms/room123/stage/seats/seat_1/giftCount
 * rooms/room123/stage/seats/seat_1/diamondValue
 */
class StageManager(private val roomId: String) {

    /**
     * Shared root reference; each method builds its own path from roomId rather than caching child
     * references.
     */
    private val db: DatabaseReference = RvDatabase.instance.reference

    // -------- GET MAX SEATS FROM rvdb --------
    fun getStageConfig(onResult: (Int) -> Unit) {
        db.child("rooms").child(roomId).child("stage").child("config").child("maxSeats")
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    // When maxSeats is absent, getValue returns null and the 15-seat default is
                    // used.
                    val maxSeats = snapshot.getValue(Int::class.java) ?: 15
                    onResult(maxSeats)
                }
                // On cancel, callers get the same 15-seat fallback.
                override fun onCancelled(error: DatabaseError) {
                    onResult(15)
                }
            })
    }

    // -------- CREATE SEATS IN rvdb --------
    fun setupSeats(maxSeats: Int) {
        val stageRef = db.child("rooms").child(roomId).child("stage")

        // Purane seats delete karo
        stageRef.child("seats").removeValue().addOnCompleteListener {
            // The rebuild sits inside the removal's completion callback, so the new seats are
            // written only after the old seats node has been removed and cannot be wiped by it.
            val seatsRef = stageRef.child("seats")

            // For example, maxSeats 3 writes seat_1, seat_2 and seat_3. Zero or a negative value
            // gives an empty range, so no seats are written, but the config is still saved.
            for (i in 1..maxSeats) {
                val seatData = mapOf(
                    "userId"        to "",
                    "name"          to "",
                    "role"          to "empty",
                    "micOn"         to false,
                    "giftCount"     to 0,
                    "diamondValue"  to 0
                )
                // Each seat is a separate write, so the seats are not created atomically as a
                // group.
                seatsRef.child("seat_$i").setValue(seatData)
            }

            // Config bhi save karo
            stageRef.child("config").child("maxSeats").setValue(maxSeats)
        }
    }

    // -------- UPDATE SEAT IN rvdb --------
    fun updateSeat(seatId: String, data: Map<String, Any>) {
        // updateChildren overwrites only the keys in data and leaves the seat's other fields
        // unchanged. There is no occupancy check here, unlike joinSeat.
        db.child("rooms").child(roomId).child("stage").child("seats").child(seatId)
            .updateChildren(data)
    }

    // -------- USER JOIN SEAT --------
    fun joinSeat(seatId: String, userId: String, name: String, role: String = "user", onResult: (Boolean) -> Unit) {
        val seatRef = db.child("rooms").child(roomId).child("stage").child("seats").child(seatId)

        // Pehle check karo seat khali hai ya nahi
        seatRef.runTransaction(object : com.valmerix.rvdb.Transaction.Handler {
            override fun doTransaction(currentData: com.valmerix.rvdb.MutableData): com.valmerix.rvdb.Transaction.Result {
                // If the seat node does not exist, the value is null and the seat counts as empty.
                // The handler may run more than once if the data changes underneath it.
                val existing = currentData.value as? HashMap<*, *>
                val existingUserId = existing?.get("userId")?.toString() ?: ""

                // A non-empty userId means the seat is taken, so the transaction aborts and
                // onResult gets false.
                if (existingUserId.isNotEmpty()) {
                    return com.valmerix.rvdb.Transaction.abort() // Seat occupied hai
                }

                // The whole seat is replaced, so mic, gift and diamond fields start fresh for the
                // new occupant.
                currentData.value = hashMapOf(
                    "userId"       to userId,
                    "name"         to name,
                    "role"         to role,
                    "micOn"        to false,
                    "giftCount"    to 0,
                    "diamondValue" to 0
                )
                return com.valmerix.rvdb.Transaction.success(currentData)
            }

            override fun onComplete(error: DatabaseError?, committed: Boolean, snapshot: DataSnapshot?) {
                // committed is false both on an abort and on an error. The error itself is not
                // passed to the caller.
                onResult(committed)
            }
        })
    }

    // -------- USER LEAVE SEAT --------
    fun leaveSeat(seatId: String, userId: String, onResult: (Boolean) -> Unit) {
        val seatRef = db.child("rooms").child(roomId).child("stage").child("seats").child(seatId)

        seatRef.runTransaction(object : com.valmerix.rvdb.Transaction.Handler {
            override fun doTransaction(currentData: com.valmerix.rvdb.MutableData): com.valmerix.rvdb.Transaction.Result {
                val existing = currentData.value as? HashMap<*, *>
                val existingUserId = existing?.get("userId")?.toString() ?: ""

                // Only the user currently in the seat can clear it, so one user cannot empty
                // another's seat.
                if (existingUserId != userId) return com.valmerix.rvdb.Transaction.abort()

                // Same empty template as setupSeats, so a freed seat looks identical to a newly
                // created one.
                currentData.value = hashMapOf(
                    "userId"       to "",
                    "name"         to "",
                    "role"         to "empty",
                    "micOn"        to false,
                    "giftCount"    to 0,
                    "diamondValue" to 0
                )
                return com.valmerix.rvdb.Transaction.success(currentData)
            }

            override fun onComplete(error: DatabaseError?, committed: Boolean, snapshot: DataSnapshot?) {
                onResult(committed)
            }
        })
    }
}
