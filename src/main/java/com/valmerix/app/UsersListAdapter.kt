/*
 * Fills each row of a user list from a (displayId, name, role) triple. A row shows a role emoji,
 * the name, the display id, a seat label when the display id is in the mic map, and a localized
 * role badge. Tapping the badge opens another user's profile. Long-pressing it or tapping the
 * message button calls back into the owning RoomActivity to show user options.
 */
package com.valmerix.app

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

class UsersListAdapter(
    private val activity: RoomActivity,
    list: List<Triple<String, String, String>>,
    private val micUsers: HashMap<String, Int>,
    resource: Int
) : ArrayAdapter<Triple<String, String, String>>(activity, resource, list) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Recycled rows are reused, and every text and listener below is set on each call, so no
        // earlier item's data stays.
        val view = convertView ?: activity.layoutInflater.inflate(R.layout.item_user_list, parent, false)
        val (displayId, name, role) = getItem(position)!!

        val tvRole = view.findViewById<TextView>(R.id.tvUserRole)
        val tvName = view.findViewById<TextView>(R.id.tvUserName)
        val tvId = view.findViewById<TextView>(R.id.tvUserDisplayId)
        val tvMic = view.findViewById<TextView>(R.id.tvMicStatus)
        val tvBadge = view.findViewById<TextView>(R.id.tvUserBadge)

            val roleEmoji = when (role) {
            "owner" -> "👑"
            "admin" -> "🛡️"
            "moderator" -> "⭐"
            else -> "👤"
        }
        tvRole.text = roleEmoji
        tvName.text = name
        tvId.text = displayId

        // Mic status
        val seat = micUsers[displayId]
        // Seats are stored zero-based, so seat index 0 shows as seat 1.
        tvMic.text = if (seat != null) L10n.t("🎤 Seat %1\$s", seat + 1) else ""

        // Role badge
        tvBadge.text = when (role) {
            "owner" -> L10n.t("👑 صاحب")
            "admin" -> L10n.t("🛡️ ادمن")
            "moderator" -> L10n.t("⭐ مشرف")
            else -> ""
        }

        tvBadge.setOnClickListener {
            // Tapping your own row does nothing, judged by comparing with the activity's display
            // id.
            if (displayId == activity.myDisplayId) return@setOnClickListener
            val intent = Intent(activity, OtherProfileActivity::class.java)
            intent.putExtra("otherDisplayId", displayId)
            intent.putExtra("roomId", activity.roomId)
            activity.startActivity(intent)
        }

        tvBadge.setOnLongClickListener {
            activity.showUserOptions(displayId, name)
            // Returning true consumes the long press, so the badge's click listener does not also
            // fire.
            true
        }

        val btnMsg = view.findViewById<TextView>(R.id.btnPrivateMsg)
        btnMsg.setOnClickListener {
            activity.showUserOptions(displayId, name)
        }

        return view
    }
}
