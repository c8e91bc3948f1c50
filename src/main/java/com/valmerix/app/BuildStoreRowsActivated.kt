/*
 * Reports a store item's activation result as a short toast, with the item name on success and a
 * translated failure text otherwise.
 */
package com.valmerix.app

import android.widget.Toast

internal class BuildStoreRowsActivated(
    private val fragment: ProfileFragment,
    private val item: StoreItem,
) : (Boolean) -> Unit {
        override fun invoke(success: Boolean) {
            if (!fragment.isAdded) return
            // The toast is posted to the UI thread; if activity is null, no toast is shown.
            fragment.activity?.runOnUiThread {
                Toast.makeText(
                    fragment.requireContext(),
                    if (success) "تم التفعيل: ${item.name}"
                    else L10n.t("فشل التفعيل أو انتهى العنصر"),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }
