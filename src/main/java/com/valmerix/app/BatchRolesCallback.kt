/*
 * Takes the batched role results for every room member and starts one user lookup per member,
 * giving each a callback that shares one result list and one counter, so the last finished lookup
 * can open the dialog.
 */
package com.valmerix.app

class BatchRolesCallback(
    private val memberIds: List<String>,
    private val activity: RoomActivity,
    private val usersRef: com.valmerix.rvdb.DatabaseReference,
    private val micUsers: HashMap<String, Int>
) : (com.valmerix.rvdb.RvTask<Map<String, com.valmerix.rvdb.DataSnapshot>>) -> Unit {
    override fun invoke(batchTask: com.valmerix.rvdb.RvTask<Map<String, com.valmerix.rvdb.DataSnapshot>>) {
        // A failed batch or a null result both become an empty map, so each member then gets an
        // empty role and the lookups still run.
        val roleMap = if (batchTask.isSuccessful) batchTask.getResult() ?: emptyMap() else emptyMap()
        val userList = mutableListOf<Triple<String, String, String>>()
        val loaded = kotlin.jvm.internal.Ref.IntRef()
        for (displayId in memberIds) {
            val roleKey = "rooms/${activity.roomId}/members/$displayId/role"
            // The key must be built exactly as in MembersSnapshotCallback, or no role will match.
            val role = roleMap[roleKey]?.getValue()?.toString() ?: ""

            UserResolver.findUserByDisplayId(
                usersRef,
                displayId,
                UserResolveCallback(displayId, userList, role, loaded, memberIds, activity, micUsers)
            )
        }
    }
}
