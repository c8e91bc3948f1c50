package com.valmerix.rvdb

class RvQuery {
    var orderByChild: String? = null
    var orderByKey: Boolean = false
    var orderByValue: Boolean = false
    var limitFirst: Int? = null
    var limitLast: Int? = null
    var startAt: Any? = null
    var endAt: Any? = null
    var equalTo: Any? = null
}
