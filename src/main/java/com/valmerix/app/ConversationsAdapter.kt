/*
 * Renders ConversationItem entries as item_conversation rows showing the other party, the last
 * message text and a short time, and passes row taps to the supplied callback. It reads the
 * caller's list directly, so changes appear only after the owner calls notifyDataSetChanged.
 */
package com.valmerix.app

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ConversationsAdapter(
    private val list: List<ConversationItem>,
    private val onClick: (ConversationItem) -> Unit
) : RecyclerView.Adapter<ConversationsAdapter.VH>() {

    class VH(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.txtConvName)
        val last: TextView = view.findViewById(R.id.txtConvLast)
        val time: TextView = view.findViewById(R.id.txtConvTime)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_conversation, parent, false)
        return VH(view)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = list[position]
        // Falls back to the uid while otherName is empty.
        holder.name.text = item.otherName.ifEmpty { item.otherUid }
        holder.last.text = item.lastText
        // The timestamp is read as epoch milliseconds in the device time zone, so 0 shows the
        // epoch date; a new formatter is built on each bind.
        holder.time.text = SimpleDateFormat("MM-dd HH:mm", Locale.US).format(Date(item.timestamp))
        // The listener is reset on every bind, so a recycled row calls onClick with its current
        // item.
        holder.itemView.setOnClickListener { onClick(item) }
    }

    override fun getItemCount(): Int = list.size
}
