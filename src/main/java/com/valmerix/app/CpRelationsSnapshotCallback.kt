/*
 * Builds the current user's relations from their record: own name, image and display ID, plus one
 * entry for each love or friend partner whose display ID is set. Entries are resolved in parallel,
 * and the last CpRelationResolvedCallback to return reports the result.
 */
package com.valmerix.app

import com.valmerix.rvdb.DataSnapshot
import kotlin.jvm.internal.Ref

class CpRelationsSnapshotCallback(
    private val myUid: String,
    private val onLoaded: (CpManager.CpRelationsResult) -> Unit
) : (DataSnapshot) -> Unit {
    override fun invoke(snap: DataSnapshot) {
        val myName  = snap.child("name").value?.toString() ?: ""
        val myImage = snap.child("image").value?.toString() ?: ""
        val myDispId = snap.child("displayId").value?.toString() ?: ""
        val me = CpManager.CpRelationsResult(emptyList(), myName, myImage, myDispId)
        val rawList = ArrayList<CpManager.CpRelation>()
        // Only these two types are read; fieldOf and sinceFieldOf give the user field that holds
        // each type's partner and start time.
        listOf("love","friend").forEach { type ->
            val partnerDispId = snap.child(CpManager.fieldOf(type)).value?.toString() ?: ""
            if (partnerDispId.isNotEmpty() && partnerDispId != "null") {
                val since = snap.child(CpManager.sinceFieldOf(type)).value
                    ?.toString()?.toLongOrNull() ?: 0L
                // Missing start time: use now and store it
                val ts = if (since > 0) since else System.currentTimeMillis().also {
                    // Storing the time means the next load reads this value instead of picking a
                    // new one.
                    CpManager.db.child("users").child(myUid)
                        .child(CpManager.sinceFieldOf(type)).setValue(it)
                }
                rawList.add(CpManager.CpRelation(type, partnerDispId, "", partnerDispId, "", ts))
            }
        }
        // With no partners, it reports only the user's own data and makes no lookups.
        if (rawList.isEmpty()) { onLoaded(me); return }
        // pending starts at the entry count, and each resolved callback decrements it.
        val out = rawList; val pending = Ref.IntRef().apply { element = rawList.size }
        for (i in rawList.indices) {
            val rel = rawList[i]
            UserResolver.findUserByDisplayId(CpManager.db, rel.partnerDisplayId,
                CpRelationResolvedCallback(out, i, rel, pending, onLoaded, me))
        }
    }
}
