package com.valmerix.app

/**
 * Media fields of one type (image, video or audio) read from a gift snapshot.
 *   [count] number of stored parts (0 when the media is not split into parts)
 *   [url]   direct media URL
 *   [data]  inline encoded media
 *   [mime]  MIME type used when assembling the parts
 */
data class MediaInfo(
    val count: Int,
    val url: String,
    val data: String,
    val mime: String
)
