/*
 * Clears the partner's side of a broken link once their uid is resolved.
 */
package com.valmerix.app

class BreakCpPartnerCleanup(private val myUid: String, private val field: String, private val type: String) : (String?) -> Unit {
    override fun invoke(it: String?) {
        // Skips an unresolved uid or the caller's own uid, leaving the caller's fields untouched
        // here.
        if (it == null || it == myUid) return
        CpManager.db.child("users").child(it).child(field).removeValue()
        CpManager.db.child("users").child(it).child(CpManager.sinceFieldOf(type)).removeValue()
    }
}
