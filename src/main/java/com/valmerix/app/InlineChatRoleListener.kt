/*
 * Finishes a chat message whose sender role was not cached. It reads the role from the member
 * snapshot and stores it in chatRoleCache, so later messages from that sender skip the fetch, then
 * renders the message.
 */
package com.valmerix.app

// يصل الدور (من الأعضاء) بعد الاسم → حفظه بالكاش ثم الرسم
internal class InlineChatRoleListener(
    private val activity: RoomActivity,
    private val finalSender: String,
    private val finalText: String,
    private val senderName: String,
    private val isEntry: Boolean,
    private val name: String,
    private val level: Int,
    private val badgeStr: kotlin.jvm.internal.Ref.ObjectRef<String>,
    private val deco: String,
    private val bubble: String,
    private val vipLevel: Int,
    private val msgTs: Long,
) : (com.valmerix.rvdb.DataSnapshot) -> Unit {
    override fun invoke(roleSnap: com.valmerix.rvdb.DataSnapshot) {
        // A missing role is cached as an empty string, which still counts as cached.
        val role = roleSnap.value?.toString() ?: ""
        activity.chatRoleCache[finalSender] = role
        activity.appendResolvedChat(finalSender, finalText, senderName, isEntry, role, name, level, badgeStr.element, deco, bubble, vipLevel, msgTs)
    }
}
