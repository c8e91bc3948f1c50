package com.valmerix.app

import android.app.Application
import android.content.Context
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
        CrashReporter.install(this)
        DebugTrace.init(this)
        PresenceManager.attach(this)
    }
}
