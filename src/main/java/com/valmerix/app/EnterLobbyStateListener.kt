package com.valmerix.app

import com.valmerix.rvdb.DataSnapshot
import com.valmerix.rvdb.RvDatabase

/** يقرأ حالة الطاولة: ينضم إلى ردهة مضيف آخر، وإلا يحذف الطاولة ويعرض شاشة الإنشاء. */
internal class EnterLobbyStateListener(
    private val activity: TrixActivity,
    private val tid: String
) : (DataSnapshot) -> Unit {
    override fun invoke(stateSnap: DataSnapshot) {
        // Any later snapshot is ignored once a table is mounted, so starting or deleting runs at
        // most once.
        if (activity.tableMounted) return
        val status = stateSnap.child("status").value?.toString()
        val host = stateSnap.child("host").value?.toString() ?: ""
        // A missing status or host, or a lobby hosted by this device's own id, leads to deletion.
        if (status == "lobby" && host.isNotEmpty() && host != activity.displayId) {
            activity.tableMounted = true
            activity.appendLog(L10n.t("📱 تم العثور على طاولة في الغرفة"))
            activity.manager.start(tid)
        } else {
            // لا توجد ردهة صالحة → نحذف الطاولة ومرجعها في الغرفة ونعرض الإنشاء هنا.
            activity.tableMounted = true
            RvDatabase.getInstance().reference.child("trixGames").child(tid).removeValue()
            RvDatabase.getInstance().reference.child("rooms").child(activity.roomId).child("trixTableId").removeValue()
            activity.showHostCreate()
        }
    }
}
