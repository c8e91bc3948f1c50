/*
 * Holds a detach callback, which remove runs once and then drops.
 */
package com.valmerix.rvdb

class RvListenerHandle {
    internal var detach: (() -> Unit)? = null
    internal var listener: EventListener? = null
    fun remove() { detach?.invoke(); detach = null }
}
