/*
 * Value holder for a media entry's count, url, data and mime fields.
 */
package com.valmerix.app

internal data class AdminMedia(val count: Int, val url: String, val data: String, val mime: String)
