/*
 * First step of a two-step gender check. It stores user A's gender in a shared holder, then
 * fetches user B's gender and hands both holders to CheckGendersBSnapshot.
 */
package com.valmerix.app

import com.valmerix.rvdb.DataSnapshot
import kotlin.jvm.internal.Ref

class CheckGendersASnapshot(private val aG: Ref.ObjectRef<String>, private val bUid: String, private val bG: Ref.ObjectRef<String>, private val onChecked: (Boolean) -> Unit) : (DataSnapshot) -> Unit {
    override fun invoke(genderSnap: DataSnapshot) {
        // A missing value becomes "none", which the second step treats as unknown and disallows.
        aG.element = genderSnap.getValue()?.toString() ?: "none"
        CpManager.db.child("users").child(bUid).child("gender").get()
            .addOnSuccessListener(CheckGendersBSnapshot(bG, onChecked, aG))
            .addOnFailureListener(CheckGendersFailure(onChecked))
    }
}
