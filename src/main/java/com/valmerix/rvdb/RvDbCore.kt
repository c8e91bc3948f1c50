/*
 * Percent-encodes each slash-separated path segment with UTF-8 while keeping the slashes, and
 * decodes encoded text.
 */
package com.valmerix.rvdb

import java.io.UnsupportedEncodingException
import java.net.URLDecoder
import java.net.URLEncoder

// ---- URL helpers ----
fun pathUrl(path: String): String =
    path.split('/').joinToString("/") { enc(it) }

/**
 * Form encoding turns spaces into "+". A literal "+" has already become %2B by then, so only
 * spaces end up as %20.
 */
fun enc(s: String): String =
    URLEncoder.encode(s, "UTF-8").replace("+", "%20")

@JvmName("pathUrlOf")
internal fun String.pathUrl(): String = pathUrl(this)

@JvmName("encOf")
internal fun String.enc(): String = enc(this)

@Throws(UnsupportedEncodingException::class)
fun unesc(s: String): String =
    URLDecoder.decode(s, "UTF-8")
