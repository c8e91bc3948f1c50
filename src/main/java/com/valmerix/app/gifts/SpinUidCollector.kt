/*
 * Handles one displayId lookup reply. It adds the found uid to the shared list and decrements the
 * shared counter, and the reply that reaches zero starts the spin with the direct uids followed by
 * the collected ones.
 */
package com.valmerix.app.gifts

import com.valmerix.rvdb.DataSnapshot
import kotlin.jvm.internal.Ref

/** يحوّل displayId إلى UID ويستدعي startSpin بعد اكتمال كل عمليات البحث. */
internal class SpinUidCollector(
    private val resolved: MutableList<String>, private val pending: Ref.IntRef,
    private val startSpin: (List<String>) -> Unit, private val directUids: List<String>
) : (DataSnapshot?) -> Unit {
    override fun invoke(userSnap: DataSnapshot?) {
                val uid = userSnap?.key
                // A null snapshot or empty key still decrements the counter, so a failed lookup
                // drops that receiver without stalling the spin.
                if (!uid.isNullOrEmpty()) resolved.add(uid)
                pending.element--
                if (pending.element == 0) startSpin(directUids + resolved)
            }
}
