/*
 * Sorts inline room messages by their ts field, in ascending order.
 */
package com.valmerix.app

internal class InlineMsgTsComparator : Comparator<RoomActivity.InlineMsg> {
    override fun compare(a: RoomActivity.InlineMsg, b: RoomActivity.InlineMsg) = compareValues(a.ts, b.ts)
}
