package com.valmerix.app

/** The image to load: the URL if set, else the data URI if it looks valid,
 *  else the plain image field. */
fun Gift.effectiveImage(): String = when {
    imageUrl.isNotBlank() -> imageUrl
    // Over 10 characters, so a bare "data:" prefix without payload is skipped.
    imageData.startsWith("data:") && imageData.length > 10 -> imageData
    else -> image
}
