/*
 * Adds one member to a list that all lookups share and opens the users dialog once the shared
 * counter reaches the member count.
 */
package com.valmerix.app

class UserResolveCallback(
    private val displayId: String,
    private val userList: MutableList<Triple<String, String, String>>,
    private val role: String,
    private val loaded: kotlin.jvm.internal.Ref.IntRef,
    private val memberIds: List<String>,
    private val activity: RoomActivity,
    private val micUsers: HashMap<String, Int>
) : (com.valmerix.rvdb.DataSnapshot?) -> Unit {
    override fun invoke(snap: com.valmerix.rvdb.DataSnapshot?) {
        if (snap != null) {
            // A missing name falls back to displayId.
            val name = snap.child("name").value?.toString() ?: displayId
            userList.add(Triple(displayId, name, role))
        } else {
            // A null snapshot still adds an entry, with displayId as the name, so the counter can
            // still reach memberIds.size.
            userList.add(Triple(displayId, displayId, role))
        }
        // The counter is shared with every other lookup, so the dialog opens after the last of
        // them completes, in whatever order they finish.
        loaded.element++
        // Show the dialog once every member has been resolved.
        if (loaded.element == memberIds.size) {
            activity.showUsersListDialog(userList, micUsers)
        }
    }
}
