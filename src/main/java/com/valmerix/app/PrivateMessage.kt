/*
 * Plain record of one private message, every field defaulted.
 */
package com.valmerix.app

data class PrivateMessage(
    var senderUid: String = "",
    var senderDisplayId: String = "",
    var text: String = "",
    var timestamp: Long = 0L
)
