package com.valmerix.app

import android.widget.Toast
import com.valmerix.rvdb.ServerValue

/**
 * بعد كتابة طلب السحب بنجاح:
 *  1. يضع `pendingWithdraw = true`.
 *  2. إذا كان المستخدم مضيفاً تابعاً لوكالة → يُراكم العمولة [commission] في pendingCommissionCents.
 *  3. يُصدر Toast نجاح بالمبلغ الصافي [hostNet].
 */
class SubmitWithdrawSuccessCallback(
    private val owner: ProfileFragment,
    private val uid: String,
    private val commission: Long,
    private val hostNet: Long
) : (Unit) -> Unit {

    override fun invoke(it: Unit) {
        owner.db.child("users").child(uid).child("pendingWithdraw").setValue(true)
        // Commission is added only for a host linked to an agency. An empty agency ID skips it.
        if (owner.myUserType == "host" && owner.myAgencyId.isNotEmpty()) {
            // Uses an increment instead of writing a value read earlier, so the agency total is
            // added to.
            owner.db.child("agents").child(owner.myAgencyId)
                .child("pendingCommissionCents")
                .setValue(ServerValue.increment(commission))
        }
        if (!owner.isAdded) return
        Toast.makeText(
            owner.requireContext(),
            "✅ وصل طلب سحبك!\nالمالك يتحقق من ألماسك، يأخذه، ويرسللك ${WithdrawEngine.formatDollars(hostNet)}",
            Toast.LENGTH_LONG
        ).show()
    }
}
