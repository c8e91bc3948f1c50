package com.valmerix.app

/**
 * Every field has a default, so a no-argument instance is possible; type starts as "normal" and
 * both permission flags as true.
 */
data class Gift(
    var id: String = "",
    var name: String = "",
    var price: Int = 0,
    var image: String = "",
    var sound: String = "",
    var effect: String = "",
    var type: String = "normal",
    var requiresMicTarget: Boolean = true,
    var allowSelfSend: Boolean = true,
    var isAdmin: Boolean = false,
    var imageUrl: String = "",
    var imageData: String = "",
    var imageCount: Int = 0,
    var imageMime: String = "",
    var videoUrl: String = "",
    var videoData: String = "",
    var videoCount: Int = 0,
    var videoMime: String = "",
    var audioUrl: String = "",
    var audioData: String = "",
    var audioCount: Int = 0,
    var audioMime: String = "",
    var isEmpireGift: Boolean = false,
)

/** The image to load: the URL if set, else the data URI if it looks valid,
 *  else the plain image field. */
fun Gift.effectiveImage(): String = when {
    imageUrl.isNotBlank() -> imageUrl
    // Over 10 characters, so a bare "data:" prefix without payload is skipped.
    imageData.startsWith("data:") && imageData.length > 10 -> imageData
    else -> image
}
