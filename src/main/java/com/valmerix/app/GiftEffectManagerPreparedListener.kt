/*
 * Forwards MediaPlayer's prepared event to GiftEffectManager.onPreparedEffect, together with the
 * activity, player, layout, texture view, source, dialog and shared player ref captured when the
 * listener was built.
 */
package com.valmerix.app

import android.app.Activity
import android.app.Dialog
import android.media.MediaPlayer
import android.view.TextureView
import android.widget.FrameLayout
import kotlin.jvm.internal.Ref

internal class GiftEffectManagerPreparedListener(private val activity: Activity, private val player: MediaPlayer, private val layout: FrameLayout, private val view: TextureView, private val source: String, private val dialog: Dialog, private val ref: Ref.ObjectRef<MediaPlayer>) : MediaPlayer.OnPreparedListener {
    /**
     * Both the stored player and the prepared instance are passed.
     */
    override fun onPrepared(prepared: MediaPlayer) = GiftEffectManager.onPreparedEffect(activity, player, layout, view, source, dialog, ref, prepared)
}
