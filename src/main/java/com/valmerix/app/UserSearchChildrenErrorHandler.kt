/*
 * On a failed children query, ignores the error and still calls
 * RoomsFragment.runUserSearchDoneQuery with the shared counter and uid set.
 */
package com.valmerix.app

import java.util.LinkedHashSet
import java.util.concurrent.atomic.AtomicInteger

internal class UserSearchChildrenErrorHandler(
    private val pendingQueries: AtomicInteger,
    private val fragment: RoomsFragment,
    private val foundUids: LinkedHashSet<String>
) : (Exception) -> Unit {

    override fun invoke(error: Exception) {
        RoomsFragment.runUserSearchDoneQuery(pendingQueries, fragment, foundUids)
    }
}
