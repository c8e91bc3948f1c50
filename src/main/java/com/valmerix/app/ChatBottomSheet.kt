package com.valmerix.app

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.valmerix.rvdb.DataSnapshot
import com.valmerix.rvdb.DatabaseError
import com.valmerix.rvdb.DatabaseReference
import com.valmerix.rvdb.RvDatabase
import com.valmerix.rvdb.ValueEventListener
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The room chat as a sheet (RoomActivityV2's chat button): the last 50 lines of rooms/{r}/chat,
 * my lines and others' as bubbles, system and entry lines inline; sending pushes a line there.
 * Arguments: roomId, displayId, userId.
 */
class ChatBottomSheet : BottomSheetDialogFragment() {

    private val messages = ArrayList<RoomActivity.InlineMsg>()
    private var roomRef: DatabaseReference? = null
    private var chatListener: ValueEventListener? = null
    private var membersListener: ValueEventListener? = null
    private var myName = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.sheet_chat, container, false)
        val roomId = arguments?.getString("roomId").orEmpty()
        val displayId = arguments?.getString("displayId").orEmpty()
        val userId = arguments?.getString("userId").orEmpty()
        val db = RvDatabase.getInstance().reference
        val ref = db.child("rooms").child(roomId)
        roomRef = ref

        val rv = view.findViewById<RecyclerView>(R.id.rvChatMessages)
        val input = view.findViewById<EditText>(R.id.etChatInput)
        val online = view.findViewById<TextView>(R.id.tvOnlineCount)
        val adapter = ChatAdapter(messages, { displayId }, true)
        rv.layoutManager = LinearLayoutManager(requireContext()).apply { stackFromEnd = true }
        rv.adapter = adapter

        if (userId.isNotEmpty()) {
            db.child("users").child(userId).child("name").get().addOnSuccessListener { myName = it.value?.toString().orEmpty() }
        }
        view.findViewById<View>(R.id.btnSendChat).setOnClickListener {
            val text = input.text.toString().trim()
            // An empty line, or no room or sender, sends nothing.
            if (text.isEmpty() || roomId.isEmpty() || displayId.isEmpty()) return@setOnClickListener
            ref.child("chat").push().setValue(mapOf(
                "sender" to displayId, "senderName" to myName.ifBlank { displayId },
                "text" to text, "timestamp" to System.currentTimeMillis()
            ))
            input.setText("")
        }
        if (roomId.isEmpty()) return view

        chatListener = ref.child("chat").limitToLast(50).addValueEventListener(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                messages.clear()
                for (m in snapshot.children) {
                    val sender = m.child("sender").value?.toString().orEmpty()
                    messages.add(RoomActivity.InlineMsg(
                        sender, m.child("text").value?.toString().orEmpty(),
                        m.child("senderName").value?.toString()?.ifBlank { null } ?: sender,
                        0, "", "", "", "", m.child("type").value?.toString() == "entry", 0, false,
                        (m.child("timestamp").value as? Number)?.toLong() ?: 0L
                    ))
                }
                messages.sortWith(InlineMsgTsComparator())
                adapter.notifyDataSetChanged()
                if (messages.isNotEmpty()) rv.scrollToPosition(messages.size - 1)
            }
            override fun onCancelled(error: DatabaseError) {}
        })
        membersListener = ref.child("members").addValueEventListener(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) { online.text = snapshot.childrenCount.toString() }
            override fun onCancelled(error: DatabaseError) {}
        })
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        chatListener?.let { roomRef?.child("chat")?.removeEventListener(it) }
        membersListener?.let { roomRef?.child("members")?.removeEventListener(it) }
    }

    /**
     * Room chat rows. With bubbles, a user's line is item_chat_me or item_chat_other and system
     * or entry lines are item_chat_inline; without (the room screen's inline chat) every line is
     * item_chat_inline, with the sender's role, level, VIP colour and store bubble.
     */
    class ChatAdapter(
        private val items: List<RoomActivity.InlineMsg>,
        private val myDisplayId: () -> String,
        private val bubbles: Boolean,
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        private class Holder(v: View) : RecyclerView.ViewHolder(v)

        override fun getItemCount() = items.size

        override fun getItemViewType(position: Int): Int {
            val m = items[position]
            return when {
                !bubbles || m.isEntry || m.sender.isEmpty() || m.sender == "SYSTEM" -> R.layout.item_chat_inline
                m.sender == myDisplayId() -> R.layout.item_chat_me
                else -> R.layout.item_chat_other
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            Holder(LayoutInflater.from(parent.context).inflate(viewType, parent, false))

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val m = items[position]
            val v = holder.itemView
            val text = if (m.isEntry) L10n.t("دخل الغرفة") else m.text
            if (getItemViewType(position) != R.layout.item_chat_inline) {
                v.findViewById<TextView>(R.id.tvMsgSender).text = m.name
                v.findViewById<TextView>(R.id.tvMsgText).text = text
                v.findViewById<TextView>(R.id.tvMsgTime).text = SimpleDateFormat("HH:mm", Locale.US).format(Date(m.ts))
                return
            }
            val sender = v.findViewById<TextView>(R.id.tvInlineSender)
            val body = v.findViewById<TextView>(R.id.tvInlineText)
            val vip = v.findViewById<ImageView>(R.id.imgInlineVip)
            val role = RoleHelper.getRoleBadge(m.role)
            val level = if (m.level > 0) " Lv.${m.level}" else ""
            sender.text = listOf(role, m.name + level, m.deco, m.badges).filter { it.isNotBlank() }.joinToString(" ")
            sender.setTextColor(if (VipGlow.isActive(m.vip)) VipGlow.colorFor(m.vip) else Color.parseColor("#FFD54F"))
            body.text = text
            vip.visibility = if (VipGlow.isActive(m.vip)) View.VISIBLE else View.GONE
            when {
                m.bubble.isNotBlank() -> body.background = BubbleDrawable.forId(m.bubble)
                m.isEntry -> body.setBackgroundResource(R.drawable.bg_chat_entry)
                else -> body.setBackgroundResource(R.drawable.bg_chat_bubble)
            }
        }
    }
}
