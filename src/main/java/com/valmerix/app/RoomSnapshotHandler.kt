/*
 * Applies a room snapshot to RoomActivity. It stores the owner and the members, works out the
 * user's role, then builds new bottom bar, mic manager and top bar objects and runs the room setup
 * steps. Each call creates these manager objects afresh and calls init on them. Joining the room,
 * watching the user's own membership entry, the entry effect and starting voice run only on the
 * first call, guarded by alreadyJoined. The membership watcher closes the activity when the user's
 * entry disappears after it has existed.
 */
package com.valmerix.app

import android.util.Log
import android.widget.Toast
import com.valmerix.rvdb.DataSnapshot
import com.valmerix.rvdb.DatabaseError
import com.valmerix.rvdb.ValueEventListener

internal class RoomSnapshotHandler(
    private val activity: RoomActivity
) : (DataSnapshot) -> Unit {
    override fun invoke(roomSnap: DataSnapshot) {
        val newOwnerId = roomSnap.child("owner").value?.toString() ?: ""
        activity.liveOwnerId = newOwnerId
        activity.lastMembersSnap = roomSnap.child("members")

        // Super Admin: always owner
        if (activity.myUserId == "nWymaoeh9VQhoPZsdTvf6qNp4yl2") {
            activity.myGlobalRank = "owner"
        }

        // The role depends on both the members snapshot and the owner id stored just above, so it
        // must come after those assignments.
        val newRole = activity.resolveMyRoleFromMembers(activity.lastMembersSnap, newOwnerId)
        activity.myRole = newRole

        // The bar gets only callbacks. The speaker toggle flips isSpeakerOff and pushes that same
        // mute state to room voice, DJ playback and the local player.
        activity.bottomBarManager = com.valmerix.app.BottomBarManager(
            activity = activity,
            openSettings = ShowSeatSettingsAction(activity),
            openGift = OpenGiftPanelAction(activity),
            openGames = OpenGameSheetAction(activity),
            openChat = { activity.openReactionsTab() },
            openDJ = { activity.openMusicTabInPanel() },
            openUsers = ShowUsersPanelAction(activity),
            toggleMyMute = { activity.onMicButtonClick() },
            isMyMute = IsMutedProvider(activity),
            toggleSpeaker = { 
                activity.isSpeakerOff = !activity.isSpeakerOff
                Log.i("RvVoiceDiag", "uiSpeaker muted=${activity.isSpeakerOff}")
                activity.roomVoice?.setSpeakerMute(activity.isSpeakerOff)
                activity.djLive?.setMuted(activity.isSpeakerOff)
                try {
                    // Both channels get 0 when the speaker is off and 1 otherwise. An exception
                    // from the player is swallowed so the rest of the toggle still completes.
                    activity.localMediaPlayer?.setVolume(
                        if (activity.isSpeakerOff) 0f else 1f, 
                        if (!activity.isSpeakerOff) 1f else 0f
                    )
                } catch (_: Exception) {}
            },
            isSpeakerMuted = IsSpeakerOffProvider(activity)
        )
        activity.bottomBarManager.init()

        // Created before the top bar because TopBarManager receives it and loadMic below uses it.
        activity.micManager = com.valmerix.app.MicManager(activity.roomRef, activity.myUserId, activity.myDisplayId)
        activity.topBarManager = com.valmerix.app.TopBarManager(
            activity = activity,
            micRecycler = activity.micRecycler,
            roomMemberManager = activity.roomMemberManager,
            micManager = activity.micManager,
            getDisplayId = MyDisplayIdProvider(activity),
            onFinish = LeaveRoomAction(activity),
            onMinimize = MinimizeRoomAction(activity),
            roomId = activity.roomId,
            roomName = activity.txtRoomName.text.toString(),
            onShowTop = { activity.showVipNobleDistributionDialog() },
            onShowMembers = ShowUsersListAction(activity),
            onToggleFollow = ToggleFollowAction(activity)
        )
        activity.topBarManager.init()

        activity.updateFollowButtonState()

        activity.micManager.loadMic(activity.adapter)
        activity.setupCpRequests()
        // The CP overlay is created and started only once per activity. Later snapshots keep the
        // existing one.
        if (activity.cpOverlay == null) {
            activity.cpOverlay = com.valmerix.app.RoomCpOverlay(activity, activity.micRecycler, activity.adapter)
            activity.cpOverlay?.start(activity.myUserId, activity.myDisplayId, activity.roomId)
        }
        activity.setupInlineChat()
        activity.setupLocalDJ()
        activity.setupRoomImages()
        activity.setupRoomNameTap()
        activity.setupWeeklyGifts()

        if (!activity.alreadyJoined) {
            // alreadyJoined is set before joinRoom, so a repeated snapshot cannot join the room a
            // second time.
            activity.alreadyJoined = true
            activity.roomMemberManager.joinRoom(activity.myDisplayId, activity.myName, activity.myRole)
            // Stays false until the entry is first seen, so the empty state before joinRoom's
            // write arrives does not eject the user.
            var sawMembership = false
            val myMemberRef = activity.roomRef.child("members").child(activity.myDisplayId)
            // Any earlier listener on this entry is detached first, so only one listener watches
            // it.
            activity.myMembershipListener?.let { myMemberRef.removeEventListener(it) }
            val membershipListener = object : ValueEventListener {
                override fun onDataChange(snap: DataSnapshot) {
                    if (snap.exists()) {
                        sawMembership = true
                        activity.refreshMyRoleFromMembers()
                        return
                    }
                    // Membership vanished after being seen: re-check once before leaving the room
                    if (sawMembership && !activity.isFinishing) {
                        activity.roomRef.child("members").child(activity.myDisplayId)
                            .get()
                            .addOnSuccessListener { fresh ->
                                if (!fresh.exists() && !activity.isFinishing) {
                                    activity.runOnUiThread {
                                        Toast.makeText(activity, L10n.t("تم إخراجك من الغرفة"), Toast.LENGTH_SHORT).show()
                                        activity.finish()
                                    }
                                }
                            }
                    }
                }
                override fun onCancelled(error: DatabaseError) {}
            }
            activity.myMembershipListener = membershipListener
            myMemberRef.addValueEventListener(membershipListener)
            activity.showMyEntryEffect()
            activity.startRoomVoice()
        }
    }
}
