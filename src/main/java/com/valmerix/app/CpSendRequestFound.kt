/*
 * Continues a send once the target display id has been looked up. A missing uid or a target equal
 * to the sender stops with a message. A love request needs a gender check before the charge, and
 * other types are charged and written straight away.
 */
package com.valmerix.app

class CpSendRequestFound(private val onResult: (String) -> Unit, private val fromUid: String, private val type: String, private val fromDisplayId: String) : (String?) -> Unit {
    override fun invoke(toUid: String?) {
        if (toUid == null) { onResult("ما لقينا هذا الإيدي 🙁"); return }
        if (toUid == fromUid) { onResult("لا يمكن الإرسال لنفسك"); return }
        if (type == "love") CpManager.checkGenders(fromUid, toUid, CpSendRequestLoveCheck(onResult, fromUid, toUid, fromDisplayId, type))
        else CpManager.debitThenWrite(fromUid, toUid, fromDisplayId, type, onResult)
    }
}
