package com.valmerix.app

class RejectRequestRefundCallback(private val toUid: String) : (String?) -> Unit {
    override fun invoke(s: String?) {
        if (s != null && s != toUid) CpManager.refundCoins(s, 80000L)
    }
}
