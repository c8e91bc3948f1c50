/*
 * Failure handler for the withdraw request that shows the error message in a long toast.
 */
package com.valmerix.app

import android.widget.Toast

/**
 * فشل إرسال طلب السحب: يُعرض سبب الخطأ للمستخدم.
 */
class SubmitWithdrawErrorCallback(
    private val owner: ProfileFragment
) : (Exception) -> Unit {

    override fun invoke(e: Exception) {
        // Returns early when the fragment is detached, since requireContext would throw then.
        if (!owner.isAdded) return
        Toast.makeText(
            owner.requireContext(),
            "❌ فشل إرسال الطلب: ${e.message}",
            Toast.LENGTH_LONG
        ).show()
    }
}
