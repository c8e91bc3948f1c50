/*
 * Second step: records B's gender and reports whether the pair is allowed.
 */
package com.valmerix.app

import com.valmerix.rvdb.DataSnapshot
import kotlin.jvm.internal.Ref

class CheckGendersBSnapshot(private val bG: Ref.ObjectRef<String>, private val onChecked: (Boolean) -> Unit, private val aG: Ref.ObjectRef<String>) : (DataSnapshot) -> Unit {
    override fun invoke(genderSnap: DataSnapshot){
        // aG was set before this fetch began, so both values are known here. For example, two
        // different known values give true, while equal values or any "none" give false.
        bG.element = genderSnap.getValue()?.toString() ?: "none"
        // Allowed only when both genders are known and differ.
        onChecked(aG.element != "none" && bG.element != "none" && aG.element != bG.element)
    }
}
