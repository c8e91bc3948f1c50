/*
 * After the coin debit, it either reports a shortfall message showing CP_COST with digit grouping
 * or writes the request.
 */
package com.valmerix.app

class DebitThenWriteHandler(
    private val onResult: (String) -> Unit,
    private val toUid: String,
    private val fromDisplayId: String,
    private val type: String
) : (Boolean) -> Unit {
    override fun invoke(ok: Boolean) {
        if (!ok) { onResult("ما يكفيك كوينز 🪙 — السي بي بـ ${"%,d".format(CpManager.CP_COST)}"); return }
        CpManager.writeRequest(toUid, fromDisplayId, type, onResult)
    }
}
