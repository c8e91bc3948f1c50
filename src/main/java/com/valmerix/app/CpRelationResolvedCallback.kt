/*
 * Completes one of several partner lookups running at once, filling in that partner's uid, name
 * and image. All these callbacks share outList and the pending counter, so whichever returns last
 * sends the full list.
 */
package com.valmerix.app

import com.valmerix.rvdb.DataSnapshot
import kotlin.jvm.internal.Ref

class CpRelationResolvedCallback(
    private val outList: ArrayList<CpManager.CpRelation>,
    private val index: Int,
    private val relation: CpManager.CpRelation,
    private val pending: Ref.IntRef,
    private val onLoaded: (CpManager.CpRelationsResult) -> Unit,
    private val me: CpManager.CpRelationsResult
) : (DataSnapshot?) -> Unit {
    override fun invoke(snapshot: DataSnapshot?) {
        // A null snapshot leaves this slot's entry as it was first built.
        if (snapshot != null) {
            val partnerUid  = snapshot.key ?: ""
            // An empty or missing name falls back to the display ID.
            val partnerName = snapshot.child("name").value?.toString()
                ?.takeIf { it.isNotEmpty() } ?: relation.partnerDisplayId
            val partnerImage = snapshot.child("image").value?.toString() ?: ""
            outList[index] = relation.copy(
                partnerUid = partnerUid, partnerName = partnerName, partnerImage = partnerImage)
        }
        // Report once every partner lookup has returned
        pending.element--
        if (pending.element <= 0) onLoaded(me.copy(relations = outList.toList()))
    }
}
