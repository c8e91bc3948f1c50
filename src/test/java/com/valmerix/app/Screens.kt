package com.valmerix.app

import android.app.Activity
import android.content.Intent
import android.widget.EditText
import android.widget.TextView
import com.valmerix.app.TestServer.await
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * The screens of one test as Android runs them: the launcher activity started by the manifest's
 * launch Intent, each next screen started from the Intent the app built, and every screen that
 * finished destroyed once the next one is up. [close] destroys what is left (their auth listeners
 * go with them).
 */
class Screens {
    private val open = ArrayList<ActivityController<out Activity>>()

    fun launch(): Activity {
        val app = RuntimeEnvironment.getApplication()
        return start(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
    }

    fun start(i: Intent): Activity {
        @Suppress("UNCHECKED_CAST")
        val c = Robolectric.buildActivity(Class.forName(i.component!!.className) as Class<Activity>, i).setup()
        open += c
        open.filter { it.get().isFinishing }.forEach { it.destroy(); open.remove(it) }
        await { true }
        return c.get()
    }

    /** The Intent that the app started last (waits for it). */
    fun started(timeoutMs: Long = 5_000): Intent {
        var i: Intent? = null
        await(timeoutMs) { i = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity; i != null }
        return i!!
    }

    /** Starts the screen that the app asked for last. */
    @Suppress("UNCHECKED_CAST")
    fun <A : Activity> next(timeoutMs: Long = 5_000): A = start(started(timeoutMs)) as A

    /** The screen on top (a recreated one included). */
    fun current(): Activity { await { true }; return open.last().get() }

    fun close() { open.forEach { it.pause().stop().destroy() }; open.clear() }
}

/** Whether MainActivity shows the tab of [navId] (the Rooms tab is the first one shown). */
fun MainActivity.shows(navId: Int = R.id.nav_rooms) = supportFragmentManager.findFragmentByTag("tab_$navId")?.isVisible == true

fun Activity.type(id: Int, s: String) = findViewById<EditText>(id).setText(s)
fun Activity.click(id: Int) { findViewById<android.view.View>(id).performClick(); await { true } }
fun Activity.text(id: Int): String = findViewById<TextView>(id).text.toString()

/** Every text shown under this view. */
fun android.view.View.texts(): List<String> = when (this) {
    is TextView -> listOf(text.toString())
    is android.view.ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
    else -> emptyList()
}
