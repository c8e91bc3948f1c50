package com.valmerix.app

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import com.valmerix.app.TestServer.await
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController

/** Rooms for VoiceJobsTest and CpJobsTest: opened as RoomManager.openRoom opens them. */
internal object VoiceCpRooms {
    /** Opens rooms/{room} as the signed-in user ([before] sees the created screen) and waits until it has joined. */
    fun enter(room: String, before: (RoomActivity) -> Unit = {}): ActivityController<RoomActivity> {
        val app = RuntimeEnvironment.getApplication()
        val c = Robolectric.buildActivity(RoomActivity::class.java, Intent(app, RoomActivity::class.java).putExtra("roomId", room)).create()
        before(c.get())
        c.start().postCreate(null).resume().visible()
        await(10_000) { c.get().alreadyJoined }
        return c
    }

    /** [v] and every view under it. */
    fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    fun close(c: ActivityController<RoomActivity>) { c.pause().stop().destroy() }
}
