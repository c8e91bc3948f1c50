/*
 * Final step of inbox gift activation: on success it deletes inbox/giftKey under the user's node
 * and shows a toast with the gift's name; on failure it only shows an error toast.
 */
package com.valmerix.app

import android.widget.Toast
import com.valmerix.rvdb.DatabaseReference

internal class ActivateInboxGiftResult(
    private val fragment: ProfileFragment,
    private val userRef: DatabaseReference,
    private val giftKey: String,
    private val name: String,
) : (Boolean) -> Unit {
            override fun invoke(success: Boolean) {
                if (success) {
                    // احذف الهدية من الـ inbox بعد التفعيل الناجح فقط
                    userRef.child("inbox").child(giftKey).removeValue()
                    // The isAdded check guards requireContext, which throws once the fragment is
                    // detached; the inbox removal above runs either way.
                    if (fragment.isAdded)
                        Toast.makeText(fragment.requireContext(),
                            "تم تفعيل الهدية: $name ✓", Toast.LENGTH_SHORT).show()
                } else {
                    if (fragment.isAdded)
                        Toast.makeText(fragment.requireContext(),
                            "❌ فشل التفعيل", Toast.LENGTH_LONG).show()
                }
            }
}
