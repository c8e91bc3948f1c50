package com.valmerix.rvstorage

import android.net.Uri

import com.valmerix.rvdb.RvTask

/** Task returned by putFile/putBytes; runs the upload on a daemon thread and completes with the URL (Uri). */
class UploadTask(doUpload: () -> Uri) : RvTask<Uri>() {
    init {
        val th = Thread({
            try {
                val url = doUpload()
                success(url)
            } catch (e: Exception) { failure(StorageException(e.message ?: "upload failed")) }
        }, "rv-upload")
        th.isDaemon = true
        th.start()
    }
}
