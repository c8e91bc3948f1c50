package com.valmerix.rvstorage

import android.content.ContentResolver

/** Holds the content resolver used to read files for upload. */
object RvStorageApp {
    var resolver: ContentResolver? = null
    @JvmName("useResolver") fun setResolver(cr: ContentResolver?) { resolver = cr }
}
