/*
 * Builds Android dialogs for managing room members: a per-member action menu and a list of banned
 * users read from the database. Menu entries depend on the target's current role and on whether
 * the caller may kick or ban. Each label is paired by position with a closure that calls
 * RoleManager; only a true result leads to a toast and the caller's refresh callback. Role strings
 * are also mapped to a badge and a display label for rendering.
 */
package com.valmerix.app

import android.app.AlertDialog
import android.widget.Toast
import com.valmerix.rvdb.RvDatabase

object RoleHelper {

    /**
     * If RoleManager.canAssignRoles rejects myRole, a toast is shown and no dialog opens. Labels
     * and closures are appended in lockstep so that a tapped item's index selects its matching
     * action.
     */
    fun showRoleDialog(context: android.content.Context, roomId: String, targetDisplayId: String, currentRole: String, myRole: String, onAction: () -> Unit) {
        if (!RoleManager.canAssignRoles(myRole)) {
            Toast.makeText(context, "صلاحيات غير كافية", Toast.LENGTH_SHORT).show()
            return
        }

        val options = mutableListOf<String>()
        val actions = mutableListOf<() -> Unit>()

        // A target role not matched here, such as "owner", gets no role entries, so only the kick
        // and ban entries can appear for it.
        when (currentRole) {
            "user" -> {
                options.add("تعيين كـ مشرف")
                actions.add {
                    RoleManager.assignRole(roomId, targetDisplayId, "moderator") { ok ->
                        if (ok) { Toast.makeText(context, "تم التعيين كمشرف", Toast.LENGTH_SHORT).show(); onAction() }
                    }
                }
                options.add("تعيين كـ ادمن")
                actions.add {
                    RoleManager.assignRole(roomId, targetDisplayId, "admin") { ok ->
                        if (ok) { Toast.makeText(context, "تم التعيين كادمن", Toast.LENGTH_SHORT).show(); onAction() }
                    }
                }
            }
            "moderator" -> {
                options.add("ترقيه لـ ادمن")
                actions.add {
                    RoleManager.assignRole(roomId, targetDisplayId, "admin") { ok ->
                        if (ok) { Toast.makeText(context, "تم الترقية لادمن", Toast.LENGTH_SHORT).show(); onAction() }
                    }
                }
                options.add("إلغاء المشرفية")
                actions.add {
                    // removeRole clears the role entirely rather than stepping it down one level;
                    // the admin branch below does the same.
                    RoleManager.removeRole(roomId, targetDisplayId) { ok ->
                        if (ok) { Toast.makeText(context, "تم إلغاء المشرفية", Toast.LENGTH_SHORT).show(); onAction() }
                    }
                }
            }
            "admin" -> {
                options.add("تخفيضه لـ مشرف")
                actions.add {
                    RoleManager.assignRole(roomId, targetDisplayId, "moderator") { ok ->
                        if (ok) { Toast.makeText(context, "تم التخفيض لمشرف", Toast.LENGTH_SHORT).show(); onAction() }
                    }
                }
                options.add("إلغاء الإدمين")
                actions.add {
                    RoleManager.removeRole(roomId, targetDisplayId) { ok ->
                        if (ok) { Toast.makeText(context, "تم إلغاء الإدمين", Toast.LENGTH_SHORT).show(); onAction() }
                    }
                }
            }
        }

        // Kick and ban are offered for any target role, including one that matched no case above.
        if (RoleManager.canKickBan(myRole)) {
            options.add("طرد من الغرفة")
            actions.add {
                RoleManager.kickUser(roomId, targetDisplayId) { ok ->
                    if (ok) { Toast.makeText(context, "تم الطرد", Toast.LENGTH_SHORT).show(); onAction() }
                }
            }
            options.add("حظر من الغرفة")
            actions.add {
                RoleManager.banUser(roomId, targetDisplayId) { ok ->
                    if (ok) { Toast.makeText(context, "تم الحظر", Toast.LENGTH_SHORT).show(); onAction() }
                }
            }
        }

        // The list can only be empty when currentRole matched no case and canKickBan is false. For
        // example, target "owner" with a caller who may assign roles but not kick ends here with a
        // toast.
        if (options.isEmpty()) {
            Toast.makeText(context, "لا توجد إجراءات متاحة", Toast.LENGTH_SHORT).show()
            return
        }

        AlertDialog.Builder(context)
            .setTitle("إدارة: $targetDisplayId")
            .setItems(options.toTypedArray()) { _, idx -> actions[idx]() }
            .setNegativeButton("إلغاء", null)
            .show()
    }

    /**
     * Reads the room's banned node once. Each child key is taken as a banned user's identifier,
     * and the child values are not read.
     */
    fun showBanList(context: android.content.Context, roomId: String, onUnban: (String) -> Unit) {
        RvDatabase.instance.reference.child("rooms").child(roomId).child("banned")
            .get()
            .addOnSuccessListener { snap ->
                if (!snap.exists()) {
                    Toast.makeText(context, "لا يوجد محظورين", Toast.LENGTH_SHORT).show()
                    return@addOnSuccessListener
                }
                val names = mutableListOf<String>()
                for (child in snap.children) {
                    val key = child.key
                    if (key != null) names.add(key)
                }
                // A node that exists but yields no keyed children gets the same empty-list toast
                // as a missing node.
                if (names.isEmpty()) {
                    Toast.makeText(context, "لا يوجد محظورين", Toast.LENGTH_SHORT).show()
                    return@addOnSuccessListener
                }
                // The title carries the count, so three banned keys show "(3)".
                AlertDialog.Builder(context)
                    .setTitle("المحظورين (${names.size})")
                    .setItems(names.toTypedArray()) { _, idx ->
                        val name = names[idx]
                        // The same key shown in the list is passed to unbanUser, and it reaches
                        // onUnban only after a successful unban.
                        RoleManager.unbanUser(roomId, name) { ok ->
                            if (ok) {
                                Toast.makeText(context, "تم فك الحظر عن $name", Toast.LENGTH_SHORT).show()
                                onUnban(name)
                            }
                        }
                    }
                    .setNegativeButton("إغلاق", null)
                    .show()
            }
    }

    /**
     * Any role not listed, including "user", returns an empty string, so prepending the badge adds
     * nothing.
     */
    fun getRoleBadge(role: String): String = when (role) {
        "moderator" -> "⭐"
        "admin" -> "🛡️"
        "owner" -> "👑"
        else -> ""
    }

    /**
     * Any role not listed here, including "user", is labelled as a plain member.
     */
    fun getRoleLabel(role: String): String = when (role) {
        "moderator" -> "مشرف"
        "admin" -> "ادمن"
        "owner" -> "صاحب الغرفة"
        else -> "عضو"
    }
}
