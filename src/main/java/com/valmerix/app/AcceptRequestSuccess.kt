/*
 * Runs after the partner write succeeds: deletes the request entry under the target's cpRequests
 * and reports success without waiting for that delete.
 */
package com.valmerix.app

class AcceptRequestSuccess(private val toUid: String, private val reqKey: String, private val cb: (Boolean, String) -> Unit) : (Unit) -> Unit {
    override fun invoke(p1: Unit){
        val db = CpManager.db
        db.child("users").child(toUid).child("cpRequests").child(reqKey).removeValue()
        cb(true, "")
    }
}
