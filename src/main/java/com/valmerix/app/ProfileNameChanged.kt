/*
 * Handles a successful name change: if the fragment is still attached, it puts the new name into
 * the profile name view and shows a translated confirmation toast.
 */
package com.valmerix.app

import android.widget.Toast

internal class ProfileNameChanged(
    private val fragment: ProfileFragment,
    private val name: String,
) : (Unit) -> Unit {
    override fun invoke(result: Unit) {
        if (!fragment.isAdded) return
        fragment.profileName.text = name
        Toast.makeText(
            fragment.requireContext(),
            L10n.t("تم تغيير الاسم"),
            Toast.LENGTH_SHORT
        ).show()
    }
}
