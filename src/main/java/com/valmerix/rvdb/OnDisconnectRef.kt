package com.valmerix.rvdb

/**
 * Operations that the server applies to the target when this client's realtime socket closes
 * (the client registers them over the socket, again after each reconnect); cancel drops them.
 */
class OnDisconnectRef(private val target: DatabaseReference) {
    fun setValue(value: Any?): RvTask<Unit> = RvRealtime.onDisconnect(target.path, "set", RvServerValue.encode(value))
    fun updateChildren(map: Map<String, Any?>): RvTask<Unit> = RvRealtime.onDisconnect(target.path, "update", RvServerValue.encode(map))
    fun removeValue(): RvTask<Unit> = RvRealtime.onDisconnect(target.path, "set", null)
    fun cancel() { RvRealtime.onDisconnect(target.path, "cancel", null) }
}
