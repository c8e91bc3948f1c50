/*
 * Role-assignment callback: on success it posts a short toast naming the target and the role to
 * the UI thread, and on failure it shows nothing.
 */
package com.valmerix.app

// نجاح تعيين الدور
internal class AssignRoleResultHandler(
    private val activity: RoomActivity,
    private val targetId: String,
    private val defaultRole: String,
) : (Boolean) -> Unit {
    override fun invoke(success: Boolean) {
        activity.runOnUiThread { if(success) android.widget.Toast.makeText(activity, L10n.t("تم تعيين %1\$s ك%2\$s", targetId, defaultRole), android.widget.Toast.LENGTH_SHORT).show() }
    }
}
