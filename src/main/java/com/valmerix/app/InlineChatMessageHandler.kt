/*
 * Turns one chat message into a chat entry after the sender's profile lookup. With no snapshot, it
 * appends a bare message at once. Otherwise it derives level, badges, VIP, decoration and bubble,
 * then renders through appendResolvedChat. If chatRoleCache has no role for the sender, it first
 * fetches the member role and hands rendering to InlineChatRoleListener.
 */
package com.valmerix.app

// الاسم الحالي + الشارات/الفقاعة + الدور ثم الرسم
internal class InlineChatMessageHandler(
    private val senderName: String,
    private val finalSender: String,
    private val activity: RoomActivity,
    private val finalText: String,
    private val isEntry: Boolean,
    private val msgTs: Long,
    private val db: com.valmerix.rvdb.DatabaseReference,
) : (com.valmerix.rvdb.DataSnapshot?) -> Unit {
    override fun invoke(snapshot: com.valmerix.rvdb.DataSnapshot?) {
        // With no profile, a non-empty supplied name is cached with zeroed fields so later lookups
        // can reuse it.
        if (snapshot == null) {
            val name = if (senderName.length > 0) senderName else finalSender
            if (senderName.length > 0) {
                activity.userCache[finalSender] = RoomActivity.UserInfo(name, 0, "", "", "", 0)
            }
            activity.chatMessages.add(RoomActivity.InlineMsg(finalSender, finalText, name, 0, "", "", "", "", isEntry, 0, false, msgTs))
            activity.refreshChatUi()
            return
        }
        val name = snapshot.child("name").value?.toString() ?: finalSender
        val levelValue = snapshot.child("level").value
        // Level accepts a number or numeric text, e.g. "3.7" becomes 3. Missing or unparsable
        // values give 1.
        val level = if (levelValue is Number) levelValue.toInt() else levelValue?.toString()?.toDoubleOrNull()?.toInt() ?: 1
        val badge  = snapshot.child("badge").value?.toString() ?: ""
        val agentBadge = snapshot.child("agentBadge").value?.toString() ?: ""
        val promos = snapshot.child("promos").value?.toString() ?: ""
        val vipLevel = snapshot.child("vip").value?.toString()?.toIntOrNull() ?: 0
        val cpLevel = snapshot.child("cp").value?.toString()?.toIntOrNull() ?: 0
        // The badge string is kept in a Ref holder because InlineChatRoleListener receives the
        // holder itself and reads it when the role arrives.
        val badgeStr = kotlin.jvm.internal.Ref.ObjectRef<String>()
        badgeStr.element = ""
        // Example: cp 2, agent badge "A" and promos "x||y" give "⚡2 A x y", because empty promo
        // segments are skipped.
        if (cpLevel > 0) badgeStr.element += "⚡${cpLevel}"
        if (agentBadge.isNotBlank()) badgeStr.element += " " + agentBadge
        if (promos.isNotBlank()) for (p in promos.split("|")) if (p.isNotBlank()) badgeStr.element += " $p"
        val map = StoreRepository.readActive(snapshot.child("active"))
        val activeVip = StoreRepository.activeVipLevel(map)
        // An active store VIP wins. Otherwise the profile vip is clamped to 1..10, e.g. 15 becomes
        // 10, and non-positive values give 0.
        val vip = if (activeVip > 0) activeVip else if (vipLevel > 0) vipLevel.coerceIn(1, 10) else 0
        val deco = StoreRepository.bubbleEmoji(map)
        val bubble = StoreRepository.activeBubbleId(map)
        val senderRole = activity.chatRoleCache[finalSender]
        if (senderRole != null) {
            activity.appendResolvedChat(finalSender, finalText, senderName, isEntry, senderRole, name, level, badgeStr.element, deco, bubble, vip, msgTs)
        } else {
            db.child("rooms").child(activity.roomId).child("members").child(finalSender).child("role").get().addOnSuccessListener(
                InlineChatRoleListener(activity, finalSender, finalText, senderName, isEntry, name, level, badgeStr, deco, bubble, vip, msgTs)
            )
        }
    }
}
