package com.valmerix.app

import com.valmerix.rvdb.DataSnapshot

/**
 * يُحدِّث أسماء مالكي الغرف بعد جلب بيانات المستخدم
 */
internal class FetchOwnerNamesHandler(
    private val uid: String,
    private val owners: HashMap<String, String>,
    private val fragment: RoomsFragment
) : (DataSnapshot) -> Unit {

    override fun invoke(snap: DataSnapshot) {
        // A missing name falls back to the uid and is still stored in owners.
        val name = snap.value?.toString() ?: uid
        owners[uid] = name
        // When the name equals the uid, rows stay unchanged, but the adapter is refreshed anyway.
        if (name != uid) {
            for (i in 0 until fragment.roomsList.size) {
                if (fragment.roomsList[i].owner == uid) {
                    fragment.roomsList[i] = fragment.roomsList[i].copy(owner = name)
                }
            }
        }
        // حدّث القائمة ليظهر الاسم بدلاً من المعرف
        fragment.adapter.updateData(fragment.roomsList)
    }
}
