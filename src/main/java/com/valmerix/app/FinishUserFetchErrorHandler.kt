/*
 * Failure path of one per-user search fetch: it decrements the shared pending counter, and if that
 * was the last outstanding fetch it publishes the collected results.
 */
package com.valmerix.app

import java.util.concurrent.atomic.AtomicInteger

internal class FinishUserFetchErrorHandler(
    private val pending: AtomicInteger,
    private val fragment: RoomsFragment,
    private val result: ArrayList<UserSearchItem>
) : (Exception) -> Unit {

    override fun invoke(error: Exception) {
        if (pending.decrementAndGet() == 0) {
            // With no attached activity the safe call skips the update entirely.
            fragment.activity?.runOnUiThread {
                fragment.usersList.clear()
                fragment.usersList.addAll(result)
                fragment.usersAdapter.updateData(fragment.usersList)
                fragment.updateEmptyState()
            }
        }
    }
}
