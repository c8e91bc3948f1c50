/*
 * Treats the query string itself as a uid: it is added to the shared set only if the snapshot
 * exists, and RoomsFragment.runUserSearchDoneQuery is called either way.
 */
package com.valmerix.app

import com.valmerix.rvdb.DataSnapshot
import java.util.LinkedHashSet
import java.util.concurrent.atomic.AtomicInteger

/**
 * ينطلق عند تنفيذ بحث المستخدمين وإضافة uid للقائمة
 */
internal class UserSearchExistsHandler(
    private val foundUids: LinkedHashSet<String>,
    private val query: String,
    private val pendingQueries: AtomicInteger,
    private val fragment: RoomsFragment
) : (DataSnapshot) -> Unit {

    override fun invoke(snap: DataSnapshot) {
        if (snap.exists()) {
            foundUids.add(query)
        }
        RoomsFragment.runUserSearchDoneQuery(pendingQueries, fragment, foundUids)
    }
}
