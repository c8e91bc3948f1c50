/*
 * Runs after the gender check for a love request. A false result reports a fixed refusal, and true
 * goes on to debitThenWrite with the same arguments.
 */
package com.valmerix.app

class CpSendRequestLoveCheck(private val onResult: (String) -> Unit, private val fromUid: String, private val toUid: String, private val fromDisplayId: String, private val type: String) : (Boolean) -> Unit {
    override fun invoke(ok: Boolean) {
        if (!ok) { onResult("علاقة الحب لازم تكون بين شب وبنت — حدّد الجنس من البروفايل"); return }
        CpManager.debitThenWrite(fromUid, toUid, fromDisplayId, type, onResult)
    }
}
