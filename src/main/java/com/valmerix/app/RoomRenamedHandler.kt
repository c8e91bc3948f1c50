/*
 * Invoked with Unit on completion; it shows a short toast containing the new name.
 */
package com.valmerix.app

// نجاح تغيير الاسم
internal class RoomRenamedHandler(private val activity: RoomActivity, private val newName: String) : (kotlin.Unit) -> Unit {
    override fun invoke(it: kotlin.Unit) { android.widget.Toast.makeText(activity, L10n.t("✅ تم تغيير الاسم إلى %1\$s", newName), android.widget.Toast.LENGTH_SHORT).show() }
}
