package com.valmerix.app

/**
 * طلب سحب من withdrawRequests/{id}, read with getValue. Requests are written with the key "uid"
 * (ProfileFragment.submitWithdraw, AgencyActivity, RankEngine); the owner who handles one sets
 * status ("approved" / "rejected"), and with it paymentMethod and senderNumber, or a note.
 */
class WithdrawRequest {
    var uid: String = ""
    var status: String = ""
    var paymentMethod: String = ""
    var senderNumber: String = ""
    var note: String = ""

    val userId: String get() = uid
}
