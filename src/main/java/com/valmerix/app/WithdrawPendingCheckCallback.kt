package com.valmerix.app

import android.widget.Toast
import com.valmerix.rvdb.DataSnapshot

/**
 * يفحص طلبات السحب: إن وُجد طلب معلّق (pending) لهذا المستخدم كمضيف أو وكيل
 * يُعرض [pendingMsg]، وإلا يُمسح الـ flag `pendingWithdraw` ويُفتح نموذج السحب.
 */
class WithdrawPendingCheckCallback(
    private val owner: ProfileFragment,
    private val pendingMsg: String,
    private val uid: String
) : (DataSnapshot) -> Unit {

    override fun invoke(allDocs: DataSnapshot) {
        // A withdrawal is blocked when this user has any host or agent request still pending.
        val hasPending = allDocs.children.any { doc ->
            val docUserType = doc.child("userType").value?.toString() ?: ""
            val docUid      = doc.child("uid").value?.toString()
            // A document without a status counts as pending, so it blocks too.
            val docStatus   = doc.child("status").value?.toString() ?: "pending"
            docUid == uid &&
                (docUserType == "host" || docUserType == "agent") &&
                docStatus == "pending"
        }
        if (hasPending) {
            Toast.makeText(
                owner.requireContext(), pendingMsg, Toast.LENGTH_LONG
            ).show()
        } else {
            // The flag is cleared only after the scan finds no pending request. Then the form
            // opens.
            owner.db.child("users").child(uid).child("pendingWithdraw").setValue(false)
            owner.openWithdrawForm(uid)
        }
    }
}
