/*
 * Wires the room screen's top-bar buttons to caller-supplied actions. init looks up five views by
 * id and attaches click listeners. Exit goes through the room member manager first. The other four
 * buttons just run their callbacks, and three of those callbacks default to short toasts.
 */
package com.valmerix.app

import android.app.Activity
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView

class TopBarManager(
    private val activity: Activity,
    private val micRecycler: RecyclerView,
    private val roomMemberManager: RoomMemberManager,
    private val micManager: MicManager,
    private val getDisplayId: () -> String,
    private val onFinish: () -> Unit,
    private val onMinimize: () -> Unit,
    private val roomId: String = "",
    private val roomName: String = "Room",
    private val onShowTop: () -> Unit = { Toast.makeText(activity, L10n.t("اللوحة العلوية"), Toast.LENGTH_SHORT).show() },
    private val onShowMembers: () -> Unit = { Toast.makeText(activity, L10n.t("لوحة الأعضاء"), Toast.LENGTH_SHORT).show() },
    private val onToggleFollow: () -> Unit = { Toast.makeText(activity, L10n.t("متابعة"), Toast.LENGTH_SHORT).show() }
) {
    // Runs once, when the class is first initialized, registering the text pairs that the default
    // toast callbacks pass to L10n.t.
    companion object { init { L10n.register(mapOf("اللوحة العلوية" to "Top Panel", "لوحة الأعضاء" to "Members Panel", "متابعة" to "Follow")) } }

    // Call only after the activity's layout holding these ids is set, since each lookup result is
    // used without a null check.
    fun init() {
        val btnExit = activity.findViewById<ImageButton>(R.id.btnExit)
        val btnMinimize = activity.findViewById<ImageButton>(R.id.btnMinimize)
        val btnTop = activity.findViewById<ImageButton>(R.id.btnTop)
        val btnMembers = activity.findViewById<ImageButton>(R.id.btnMembers)
        val btnFollow = activity.findViewById<TextView>(R.id.btnFollow)

        btnExit.setOnClickListener {
            // The display id is read at click time, and onFinish runs only if leaveRoom invokes
            // the lambda it is given.
            roomMemberManager.leaveRoom(getDisplayId(), micManager) {
                onFinish()
            }
        }

        btnMinimize.setOnClickListener {
            onMinimize()
        }

        btnTop.setOnClickListener {
            onShowTop()
        }

        btnMembers.setOnClickListener {
            onShowMembers()
        }

        btnFollow.setOnClickListener {
            onToggleFollow()
        }
    }
}
