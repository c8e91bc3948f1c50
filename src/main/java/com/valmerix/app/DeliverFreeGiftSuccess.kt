/*
 * After a free gift is delivered, appends a moderator log entry under the current user's display
 * ID and shows a long toast naming the recipient.
 */
package com.valmerix.app

import android.widget.Toast

class DeliverFreeGiftSuccess(
    private val activity: RankPanelActivity,
    private val targetUid: String,
    private val displayId: String,
    private val category: String,
    private val item: StoreItem,
    private val days: Long,
) : (Unit) -> Unit {

    override fun invoke(it: Unit) {
        // push gives each delivery its own new child key, so earlier log entries are never
        // overwritten.
        activity.db.child("moderatorLogs").child(activity.myDisplayId).push().setValue(
            mapOf(
                "toUid"        to targetUid,
                "toDisplayId"  to displayId,
                "category"     to category,
                "itemId"       to item.id,
                "name"         to item.name,
                "days"         to days,
                "at"           to System.currentTimeMillis()
            )
        )
        val msg = "🎁 وصلت هدية 7 أيام للمستخدم $displayId"
        Toast.makeText(activity, msg, Toast.LENGTH_LONG).show()
    }
}
