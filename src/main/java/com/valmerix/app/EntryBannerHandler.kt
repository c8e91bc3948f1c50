/*
 * Shows the entry banner once the entrant's profile snapshot arrives. Badges, rank, VIP and entry
 * id come from shared Ref holders, which are read when the snapshot arrives rather than when the
 * handler was built.
 */
package com.valmerix.app

// جلب اسم الداخل ثم إظهار بنر الدخول
internal class EntryBannerHandler(
    private val sender: String,
    private val activity: RoomActivity,
    private val latestEntryBadges: kotlin.jvm.internal.Ref.ObjectRef<String>,
    private val latestEntryRank: kotlin.jvm.internal.Ref.ObjectRef<String>,
    private val latestEntryVip: kotlin.jvm.internal.Ref.IntRef,
    private val latestEntryId: kotlin.jvm.internal.Ref.ObjectRef<String>,
) : (com.valmerix.rvdb.DataSnapshot?) -> Unit {
    override fun invoke(snapshot: com.valmerix.rvdb.DataSnapshot?) {
        // A null snapshot or a missing name falls back to the sender id.
        val name = snapshot?.child("name")?.value?.toString() ?: sender
        activity.showEntryBanner(name, latestEntryBadges.element, sender, latestEntryRank.element, latestEntryVip.element)
        val id = latestEntryId.element
        // Effects need a non-empty entry id and an entry stamp after the session start.
        if (id.isNotEmpty() && activity.lastEntryStamp > activity.sessionStartMs) activity.showEntryEffects(id, name)
    }
}
