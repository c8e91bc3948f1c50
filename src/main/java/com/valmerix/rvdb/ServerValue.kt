package com.valmerix.rvdb

import kotlin.jvm.JvmStatic

/**
 * A public factory for RvServerValue markers. TIMESTAMP is one shared instance, and each increment
 * call wraps a Long or a Double.
 */
object ServerValue {
    @JvmField val TIMESTAMP: Any = RvServerValue("timestamp")
    @JvmStatic fun increment(n: Long): Any = RvServerValue("increment", n = n)
    @JvmStatic fun increment(n: Double): Any = RvServerValue("increment", d = n)
}
