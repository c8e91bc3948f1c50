package com.valmerix.rvdb

/** Applies the given operations to the target right away; cancel does nothing. */
class OnDisconnectRef(private val target: DatabaseReference) {
    fun setValue(value: Any?): RvTask<Unit> = target.setValue(value)
    fun updateChildren(map: Map<String, Any?>): RvTask<Unit> = target.updateChildren(map)
    fun removeValue(): RvTask<Unit> = target.removeValue()
    /**
     * The writes already happened in the calls above, so nothing remains pending.
     */
    fun cancel() {}
}
