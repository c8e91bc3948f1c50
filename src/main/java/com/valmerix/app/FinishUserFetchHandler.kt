/*
 * Success path of one per-user search fetch. When the user exists, it builds a UserSearchItem from
 * the snapshot and appends it to the shared result list, so items follow callback completion
 * order. Every call then decrements the shared pending counter, and the call that reaches zero
 * copies the results into usersList on the UI thread and refreshes the adapter and empty state.
 */
package com.valmerix.app

import com.valmerix.rvdb.DataSnapshot
import java.util.concurrent.atomic.AtomicInteger

/**
 * يُنهي عملية البحث عن المستخدمين ويعرض النتائج
 */
internal class FinishUserFetchHandler(
    private val uid: String,
    private val result: ArrayList<UserSearchItem>,
    private val pending: AtomicInteger,
    private val fragment: RoomsFragment
) : (DataSnapshot) -> Unit {

    override fun invoke(snap: DataSnapshot) {
            if (snap.exists()) {
                // Falls back to the uid when the user has no displayId.
                val displayId = snap.child("displayId").value?.toString() ?: uid
                val name = snap.child("name").value?.toString().orEmpty()
                val oldRank = snap.child("rank").value?.toString().orEmpty()

                // A missing or non-numeric createdAt becomes the current time.
                val createdAt = snap.child("createdAt").value?.toString()?.toLongOrNull()
                    ?: System.currentTimeMillis()
                val supportSentRaw = snap.child("supportSent").value
                // Numbers are truncated to Long; strings are parsed as doubles first, so "12.7"
                // gives 12, and a missing or unparsable value gives 0.
                val supportSent = when (supportSentRaw) {
                    is Number -> supportSentRaw.toLong()
                    else -> supportSentRaw?.toString()?.toDoubleOrNull()?.toLong() ?: 0L
                }
                val supportReceivedRaw = snap.child("supportReceived").value
                val supportReceived = when (supportReceivedRaw) {
                    is Number -> supportReceivedRaw.toLong()
                    else -> supportReceivedRaw?.toString()?.toDoubleOrNull()?.toLong() ?: 0L
                }
                val levelBonus = snap.child("levelBonus").value?.toString()?.toIntOrNull() ?: 0
                val liveLevel = LevelEngine.calculate(
                    createdAt,
                    supportSent,
                    supportReceived
                )
                val levelValue = snap.child("level").value
                val storedLevel = when (levelValue) {
                    is Number -> levelValue.toInt()
                    else -> levelValue?.toString()?.toDoubleOrNull()?.toInt()
                }
                // A stored level wins only if it is higher: stored 5, computed 3, bonus 1 gives 5;
                // with no stored level the result is 3 + 1 = 4.
                val level = storedLevel?.let { maxOf(it, liveLevel.level + levelBonus) }
                    ?: (liveLevel.level + levelBonus)
                val rank = "Level $level"
                val image = snap.child("image").value?.toString()
                    ?: snap.child("photoUrl").value?.toString()
                    ?: ""
                val agentBadge = snap.child("agentBadge").value?.toString().orEmpty()
                val promos = snap.child("promos").value?.toString().orEmpty()
                // Joins the agent badge and the non-blank pipe-separated promos with spaces, so
                // "gold" and "a||b" give "gold a b"; if everything is blank the LevelEngine title
                // is used.
                val badge = (listOf(agentBadge) + promos.split("|").filter { it.isNotBlank() })
                    .filter { it.isNotBlank() }
                    .joinToString(" ")
                    .ifBlank { liveLevel.title }
                result.add(UserSearchItem(
                    uid,
                    displayId,
                    name,
                    oldRank,
                    rank,
                    badge,
                    image
                ))
            }

            if (pending.decrementAndGet() == 0) {
                fragment.activity?.runOnUiThread {
                    fragment.usersList.clear()
                    fragment.usersList.addAll(result)
                    fragment.usersAdapter.updateData(fragment.usersList)
                    fragment.updateEmptyState()
                }
            }
    }
}
