package com.valmerix.app

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import com.valmerix.app.rv.RvAuthStore
import com.valmerix.app.rv.RvHttp
import com.valmerix.rvauth.RvAuth
import com.valmerix.rvstorage.RvStorageApp

class App : Application() {
    override fun attachBaseContext(base: Context) {
        // The base context is wrapped before super, so the app's resources use the saved language.
        super.attachBaseContext(LanguageManager.apply(base))
    }

    override fun onCreate() {
        super.onCreate()
        // Restore the stored auth token so RvHttp sends it from the first request.
        RvAuthStore.init(this)
        // The token must be set before CrashReporter, DebugTrace and PresenceManager run.
        RvHttp.setAuthToken(RvAuthStore.token())
        // Give rvstorage the content resolver.
        RvStorageApp.setResolver(contentResolver)
        // Make sure RvAuth is initialized.
        RvAuth.getInstance()
        // Sync L10n with the saved language preference.
        L10n.setEn(LanguageManager.get(this) == "en")
        // And the app's resources in it (the host may have reset them after attachBaseContext),
        // and each screen's, as it is created: an activity's own context does not take it from App.
        LanguageManager.applyNow(this)
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityCreated(a: Activity, b: Bundle?) = LanguageManager.applyNow(a)
            override fun onActivityStarted(a: Activity) {}
            override fun onActivityResumed(a: Activity) {}
            override fun onActivityPaused(a: Activity) {}
            override fun onActivityStopped(a: Activity) {}
            override fun onActivitySaveInstanceState(a: Activity, b: Bundle) {}
            override fun onActivityDestroyed(a: Activity) {}
        })
        CrashReporter.install(this)
        DebugTrace.init(this)
        PresenceManager.attach(this)
    }
}
