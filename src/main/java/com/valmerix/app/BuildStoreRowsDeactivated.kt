/*
 * Success listener for stopping an item: special IDs also lose their specialOwners record, then a
 * click sound and a confirmation toast run on the UI thread if the fragment is attached.
 */
package com.valmerix.app

import android.widget.Toast

internal class BuildStoreRowsDeactivated(
    private val category: String,
    private val fragment: ProfileFragment,
    private val item: StoreItem,
) : (Unit) -> Unit {
            override fun invoke(p1: Unit) {
                // This removal does not depend on isAdded, so it still runs after the fragment is
                // detached.
                if (category == "specialId") {
                    fragment.db.child("specialOwners").child(item.id).removeValue()
                }
                if (fragment.isAdded) {
                    fragment.activity?.runOnUiThread {
                        GameSoundManager.click()
                        Toast.makeText(fragment.requireContext(),
                            L10n.t("تم إيقاف التفعيل ✓"), Toast.LENGTH_SHORT).show()
                    }
                }
            }
}
