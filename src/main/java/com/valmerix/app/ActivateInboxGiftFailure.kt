/*
 * Failure listener for the gift's expiry write: it shows a long toast with the exception message,
 * but only while the fragment is still attached.
 */
package com.valmerix.app

import android.widget.Toast

internal class ActivateInboxGiftFailure(
    private val fragment: ProfileFragment,
) : (Exception) -> Unit {
            override fun invoke(error: Exception) {
                if (fragment.isAdded)
                    Toast.makeText(fragment.requireContext(),
                        "❌ فشل التفعيل: ${error.message}", Toast.LENGTH_LONG).show()
            }
}
