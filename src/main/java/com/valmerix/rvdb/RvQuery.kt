package com.valmerix.rvdb

/**
 * A mutable holder for ordering, limit and range options. copy returns a new instance with the
 * same field values and shares the startAt, endAt and equalTo objects by reference.
 */
class RvQuery {
    var orderByChild: String? = null
    var orderByKey: Boolean = false
    var orderByValue: Boolean = false
    var limitFirst: Int? = null
    var limitLast: Int? = null
    var startAt: Any? = null
    var endAt: Any? = null
    var equalTo: Any? = null

    fun copy(): RvQuery = RvQuery().also {
        it.orderByChild = orderByChild; it.orderByKey = orderByKey; it.orderByValue = orderByValue
        it.limitFirst = limitFirst; it.limitLast = limitLast; it.startAt = startAt; it.endAt = endAt; it.equalTo = equalTo
    }
}
