/*
 * Adds the key of every child in a search query snapshot to the shared uid set, then calls
 * RoomsFragment.runUserSearchDoneQuery with the shared counter and set.
 */
package com.valmerix.app

import com.valmerix.rvdb.DataSnapshot
import java.util.LinkedHashSet
import java.util.concurrent.atomic.AtomicInteger

/**
 * يُفعل عند جلب قائمة بنتائج البحث ويضيف uid لكل عنصر
 */
internal class UserSearchChildrenHandler(
    private val foundUids: LinkedHashSet<String>,
    private val pendingQueries: AtomicInteger,
    private val fragment: RoomsFragment
) : (DataSnapshot) -> Unit {

    override fun invoke(snap: DataSnapshot) {
        for (child in snap.children) {
            // Children with a null key are skipped; the set drops uids that other queries already
            // added.
            val uid = child.key ?: continue
            foundUids.add(uid)
        }
        RoomsFragment.runUserSearchDoneQuery(pendingQueries, fragment, foundUids)
    }
}
