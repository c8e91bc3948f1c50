/*
 * Adds the key of every child in a fallback search snapshot to the shared uid set, then calls
 * RoomsFragment.runUserSearchDoneQuery.
 */
package com.valmerix.app

import com.valmerix.rvdb.DataSnapshot
import java.util.LinkedHashSet
import java.util.concurrent.atomic.AtomicInteger

internal class UserSearchChildrenFallbackHandler(
    private val foundUids: LinkedHashSet<String>,
    private val pendingQueries: AtomicInteger,
    private val fragment: RoomsFragment
) : (DataSnapshot) -> Unit {

    override fun invoke(snap: DataSnapshot) {
        for (child in snap.children) {
            val uid = child.key ?: continue
            // The LinkedHashSet ignores uids already found and keeps first-found order.
            foundUids.add(uid)
        }
        RoomsFragment.runUserSearchDoneQuery(pendingQueries, fragment, foundUids)
    }
}
