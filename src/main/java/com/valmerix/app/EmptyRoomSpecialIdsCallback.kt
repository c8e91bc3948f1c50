/*
 * A no-op callback for callers that ignore room special loads.
 */
package com.valmerix.app

internal object EmptyRoomSpecialIdsCallback : () -> Unit {
  override fun invoke() {}
}
