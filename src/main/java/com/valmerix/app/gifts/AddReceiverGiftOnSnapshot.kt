/*
 * Credits a gift receiver once their user record is read. The snapshot key names the user, and
 * counters under users/<uid> are raised by amount through server-side increments. The gift is then
 * appended to receivedGifts, with failure and success hooks on that write.
 */
package com.valmerix.app.gifts

import com.valmerix.app.RankEngine
import com.valmerix.rvdb.DataSnapshot
import com.valmerix.rvdb.ServerValue

import java.util.HashMap

// يُضيف الماسات والهدية إلى حساب المستلم بعد قراءة بياناته.
internal class AddReceiverGiftOnSnapshot(
    private val amount: Long,
    private val giftData: HashMap<String, Any?>,
    private val displayId: String,
) : (DataSnapshot?) -> Unit {
    override fun invoke(snapshot: DataSnapshot?) {
        // A null snapshot, or one without a key, ends the call with nothing written.
        if (snapshot == null) return
        val rUid = snapshot.key ?: return
        val rRef = GiftSender.db.getReference("users").child(rUid)
        rRef.child("diamonds").setValue(ServerValue.increment(amount))
        // A missing userType counts as "user", so the income goes to diamondsFromOutside.
        val uType = snapshot.child("userType").value?.toString() ?: "user"
        // دخل المضيف يُحسب من الوكالة، وغيره من الخارج.
        val incomeField = if (uType == "host") "diamondsFromAgency" else "diamondsFromOutside"
        rRef.child(incomeField).setValue(ServerValue.increment(amount))
        rRef.child("supportReceived").setValue(ServerValue.increment(amount))
        RankEngine.trackIncomeForAgencyMember(snapshot, amount)
        // push() creates a fresh child key, so each gift gets its own entry.
        rRef.child("receivedGifts").push().setValue(giftData)
            .addOnFailureListener(AddReceiverGiftFailure)
            .addOnSuccessListener(AddReceiverGiftSuccess(displayId))
    }
}
