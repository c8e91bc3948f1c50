/*
 * Failure path of the room check; it only shows a short localized toast saying the check failed.
 */
package com.valmerix.app

import android.widget.Toast

internal class RoomCheckErrorHandler(
    private val fragment: RoomsFragment
) : (Exception) -> Unit {

    override fun invoke(error: Exception) {
        Toast.makeText(
            fragment.requireContext(),
            L10n.t("فشل فحص الروم"),
            Toast.LENGTH_SHORT
        ).show()
    }
}
