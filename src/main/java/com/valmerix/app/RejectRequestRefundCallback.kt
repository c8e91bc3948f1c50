/*
 * Refunds CP_COST to the resolved requester, skipping a null uid or one equal to toUid.
 */
package com.valmerix.app

class RejectRequestRefundCallback(private val toUid: String) : (String?) -> Unit {
    override fun invoke(requesterUid: String?) {
        if (requesterUid != null && requesterUid != toUid) CpManager.refundCoins(requesterUid, CpManager.CP_COST)
    }
}
