/*
 * Reacts to host-status snapshots for a table: a non-host claims hosting when released, otherwise
 * keeps watching.
 */
package com.valmerix.app

import com.valmerix.rvdb.DataSnapshot

internal class HostWatchListener(private val manager: TrixTableManager) : (DataSnapshot) -> Unit {
  override fun invoke(snap: DataSnapshot) {
    // Released only when the value's text is exactly "false"; a null value counts as not released.
    val released = snap.value?.toString() == "false"
    // A current host does nothing here.
    if (released && !manager.isHost) manager.claimHost() else if (!manager.isHost) manager.watchHost()
  }
}
