/*
 * Failure path of the second user search query. It ignores the exception and calls
 * runUserSearchDoneQuery with the shared counter and the unchanged uid set.
 */
package com.valmerix.app

import java.util.concurrent.atomic.AtomicInteger

internal class UserSearchFailedSecond(
    private val pendingQueries: AtomicInteger,
    private val fragment: RoomsFragment,
    private val foundUids: LinkedHashSet<String>
) : (Exception) -> Unit {
    override fun invoke(it: Exception) {
        RoomsFragment.runUserSearchDoneQuery(pendingQueries, fragment, foundUids)
    }
}
