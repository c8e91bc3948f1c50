/*
 * Collects uids whose entries have not expired yet from a search snapshot. It then calls
 * runUserSearchDoneQuery with the shared counter and set.
 */
package com.valmerix.app

import com.valmerix.rvdb.DataSnapshot
import java.util.concurrent.atomic.AtomicInteger

internal class UserSearchResultHandler(
    private val foundUids: LinkedHashSet<String>,
    private val pendingQueries: AtomicInteger,
    private val fragment: RoomsFragment
) : (DataSnapshot) -> Unit {
    override fun invoke(snap: DataSnapshot) {
        val now = System.currentTimeMillis()
        for (child in snap.children) {
            // A missing expiry reads as 0, which is never after now, so such entries are skipped.
            // The LinkedHashSet keeps first-seen order and ignores a uid already added by another
            // query.
            val expiry = (child.child("expiry").value as? Number)?.toLong() ?: 0L
            if (expiry > now) {
                val uid = child.child("uid").value?.toString() ?: ""
                if (uid.isNotBlank()) {
                    foundUids.add(uid)
                }
            }
        }
        RoomsFragment.runUserSearchDoneQuery(pendingQueries, fragment, foundUids)
    }
}
