/*
 * Holds one listing as mutable fields with empty or zero defaults, which are filled in after
 * construction. Each media kind counts as present if its URL or data string is non-blank or its
 * count is above zero.
 */
package com.valmerix.app

class AdMarketItem(val id: String) {
    var title: String = ""
    var price: Long = 0
    var createdAt: Long = 0
    /**
     * Any value above zero makes the adapter show this item as owned, with a View action instead
     * of a price.
     */
    var ownedExpiry: Long = 0      // for "my purchases"
    var givenTo: String = ""
    var published: Boolean = false

    // Media URLs / data
    var imageUrl: String = ""
    var videoUrl: String = ""
    var audioUrl: String = ""
    var imageData: String = ""
    var videoData: String = ""
    var audioData: String = ""
    var imageMime: String = ""
    var videoMime: String = ""
    var audioMime: String = ""
    var imageCount: Int = 0
    var videoCount: Int = 0
    var audioCount: Int = 0

    val hasImage get() = imageUrl.isNotBlank() || imageData.isNotBlank() || imageCount > 0
    val hasVideo get() = videoUrl.isNotBlank() || videoData.isNotBlank() || videoCount > 0
    val hasAudio get() = audioUrl.isNotBlank() || audioData.isNotBlank() || audioCount > 0

    /**
     * Video beats audio and audio beats image, so an item with an image URL and audioCount 2 shows
     * 🎵.
     */
    val mediaEmoji get() = when {
        hasVideo -> "🎥"
        hasAudio -> "🎵"
        hasImage -> "📸"
        else     -> "📦"
    }
}
