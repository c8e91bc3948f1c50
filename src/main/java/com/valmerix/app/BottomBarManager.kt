/*
 * Connects the activity's eight bottom-bar image buttons to the callbacks passed in. Most buttons
 * only run their callback. The mic and speaker buttons run their toggle and then redraw their icon
 * from the matching state query, so each icon shows the state as it stands after the toggle.
 */
package com.valmerix.app

import android.widget.ImageButton
import androidx.fragment.app.FragmentActivity

/**
 * Управление нижней панелью: Подарок | Диджей | Чат | Микрофон | Игры | Юзеры | Настройки | Громкость.
 */
class BottomBarManager(
    private val activity: FragmentActivity,
    private val openSettings: () -> Unit,
    private val openGift: () -> Unit,
    private val openGames: () -> Unit,
    private val openChat: () -> Unit = {},
    private val openDJ: () -> Unit = {},
    private val openUsers: () -> Unit = {},
    private val toggleMyMute: () -> Unit = {},
    private val isMyMute: () -> Boolean = { false },
    private val toggleSpeaker: () -> Unit = {},
    private val isSpeakerMuted: () -> Boolean = { false }
) {
    // Run this only after the activity's layout holding these ids is inflated. Before that,
    // findViewById returns null and the first setOnClickListener call throws.
    fun init() {
        val btnGift     = activity.findViewById<ImageButton>(R.id.btnGift)
        val btnDJ       = activity.findViewById<ImageButton>(R.id.djButton)
        val btnChat     = activity.findViewById<ImageButton>(R.id.btnChat)
        val btnMic      = activity.findViewById<ImageButton>(R.id.btnMic)
        val btnGames    = activity.findViewById<ImageButton>(R.id.btnGames)
        val btnUsers    = activity.findViewById<ImageButton>(R.id.btnUsers)
        val btnSettings = activity.findViewById<ImageButton>(R.id.btnSettings)
        val btnSpeaker  = activity.findViewById<ImageButton>(R.id.btnSpeaker)

        btnGift.setOnClickListener    { openGift() }
        btnDJ.setOnClickListener      { openDJ() }
        btnChat.setOnClickListener    { openChat() }
        // The toggle runs before the icon update so isMyMute reports the new state. In the reverse
        // order the icon would lag one click behind.
        btnMic.setOnClickListener     {
            toggleMyMute()
            updateMicIcon(btnMic)
        }
        // Sets the starting icon before any click. With the default isMyMute, which returns false,
        // the unmuted icon shows.
        updateMicIcon(btnMic)
        btnGames.setOnClickListener   { openGames() }
        btnUsers.setOnClickListener   { openUsers() }
        btnSettings.setOnClickListener { openSettings() }
        btnSpeaker.setOnClickListener {
            toggleSpeaker()
            updateSpeakerIcon(btnSpeaker)
        }
        updateSpeakerIcon(btnSpeaker)
    }

    private fun updateMicIcon(btn: ImageButton) {
        if (isMyMute()) btn.setImageResource(R.drawable.ic_bot_mic_off)
        else            btn.setImageResource(R.drawable.ic_bot_mic)
    }

    private fun updateSpeakerIcon(btn: ImageButton) {
        if (isSpeakerMuted()) btn.setImageResource(R.drawable.ic_bot_speaker_off)
        else                  btn.setImageResource(R.drawable.ic_bot_speaker)
    }
}
