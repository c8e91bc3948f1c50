/*
 * After a confirmed upload, logs the error line and removes the locally pending crash copy.
 */
package com.valmerix.app

import android.util.Log

internal class CrashReporterUploadSuccess(private val map: Map<String, Any?>) : (Unit) -> Unit {
    override fun invoke(unit: Unit) {
        Log.e("CrashReporter", "crash written: " + map["error"])
        CrashReporter.clearPending()
    }
}
