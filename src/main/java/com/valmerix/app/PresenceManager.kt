package com.valmerix.app

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.valmerix.rvdb.RvDatabase

/**
 * Presence: users/{uid}/online is set true whenever a screen of the app starts (so also the first
 * screen after signing in) and false once the last one stops (profiles show it as online/offline).
 */
object PresenceManager : Application.ActivityLifecycleCallbacks {
    private var started = 0

    fun attach(app: Application) {
        started = 0
        app.registerActivityLifecycleCallbacks(this)
    }

    private fun mark(online: Boolean) {
        val uid = AppSession.uid() ?: return
        RvDatabase.getInstance().getReference("users").child(uid).child("online").setValue(online)
    }

    override fun onActivityStarted(activity: Activity) { started++; mark(true) }
    override fun onActivityStopped(activity: Activity) { if (--started == 0) mark(false) }
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
