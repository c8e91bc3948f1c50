/*
 * Row data for one listed chat conversation, defaulting to empty or zero.
 */
package com.valmerix.app

data class ConversationItem(
    var pairId: String = "",
    var otherUid: String = "",
    var otherName: String = "",
    var lastText: String = "",
    var timestamp: Long = 0L,
)
