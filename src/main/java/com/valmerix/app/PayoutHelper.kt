/*
 * Reads and writes one user's payout details at users/<uid>/payout in RvDatabase and reports the
 * outcome through a callback. A blank uid skips the database: load then returns a default Payout()
 * and save returns false.
 */
package com.valmerix.app

import com.valmerix.rvdb.DatabaseReference
import com.valmerix.rvdb.RvDatabase

object PayoutHelper {

    /**
     * A getter, so the root reference is fetched again from RvDatabase.getInstance() on every
     * access rather than held.
     */
    private val db: DatabaseReference get() = RvDatabase.getInstance().reference

    fun load(uid: String, onDone: (Payout) -> Unit) {
        if (uid.isBlank()) { onDone(Payout()); return }
        // Each missing or null child becomes an empty string, so a user with no payout node gets a
        // Payout of four empty fields.
        db.child("users").child(uid).child("payout").get()
            .addOnSuccessListener { snap ->
                onDone(
                    Payout(
                        method   = snap.child("method").value?.toString() ?: "",
                        shamCash = snap.child("shamCash").value?.toString() ?: "",
                        barcode  = snap.child("barcode").value?.toString() ?: "",
                        usdt     = snap.child("usdt").value?.toString() ?: ""
                    )
                )
            }
            .addOnFailureListener { onDone(Payout()) }
    }

    fun save(uid: String, payout: Payout, onDone: (Boolean) -> Unit = {}) {
        if (uid.isBlank()) { onDone(false); return }
        db.child("users").child(uid).child("payout").setValue(payout.toProfileMap())
            .addOnSuccessListener { onDone(true) }
            .addOnFailureListener { onDone(false) }
    }
}
