package com.valmerix.app

import android.widget.Toast

/**
 * عند فشل قراءة طلبات السحب يُعرض نفس تنبيه الطلب المعلّق [pendingMsg].
 */
class WithdrawErrorCallback(
    private val owner: ProfileFragment,
    private val pendingMsg: String
) : (Exception) -> Unit {

    /**
     * If the read fails, the form stays closed and the user sees the pending message.
     */
    override fun invoke(it: Exception) {
        Toast.makeText(owner.requireContext(), pendingMsg, Toast.LENGTH_LONG).show()
    }
}
