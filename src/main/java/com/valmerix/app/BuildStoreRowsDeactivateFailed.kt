/*
 * Failure listener for stopping an item: if the fragment is still attached, it shows a short
 * translated toast on the UI thread and ignores the exception.
 */
package com.valmerix.app

import android.widget.Toast

internal class BuildStoreRowsDeactivateFailed(
    private val fragment: ProfileFragment,
) : (Exception) -> Unit {
            override fun invoke(p1: Exception) {
                if (fragment.isAdded) {
                    fragment.activity?.runOnUiThread {
                        Toast.makeText(fragment.requireContext(),
                            L10n.t("فشل إيقاف التفعيل"), Toast.LENGTH_SHORT).show()
                    }
                }
            }
}
