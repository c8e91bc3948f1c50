/*
 * Shows a list of PrivateMessage rows in a RecyclerView, using one layout for messages whose
 * senderUid equals myUid and another for everyone else. getItemViewType picks ME or OTHER per
 * position, onCreateViewHolder inflates the matching layout into MeVH or OtherVH, and
 * onBindViewHolder fills in the text and an HH:mm time. Long-pressing any row copies that row's
 * message text. The adapter reads the given list by position on every call and keeps no copy of
 * its own.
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

class PrivateChatAdapter(
    private val list: List<PrivateMessage>,
    private val myUid: String
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        init {
            // Registers the English text for the copy-action label used on long press.
            L10n.register(mapOf(
                "💬 نسخ الرسالة" to "💬 Copy Message"
            ))
        }
    }

    /**
     * View type codes; any type other than ME is inflated as OtherVH.
     */
    private val ME = 1
    private val OTHER = 2

    override fun getItemViewType(position: Int): Int {
        return if (list[position].senderUid == myUid) ME else OTHER
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)

        return if (viewType == ME) {
            MeVH(inflater.inflate(R.layout.item_private_msg_me, parent, false))
        } else {
            OtherVH(inflater.inflate(R.layout.item_private_msg_other, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = list[position]
        // Locale.US keeps the digits Western whatever the device language; Date reads timestamp as
        // epoch milliseconds in the device time zone.
        val time = SimpleDateFormat("HH:mm", Locale.US).format(Date(item.timestamp))

        val context = holder.itemView.context
        val msgText = item.text

        // Set again on every bind because rows are recycled, so a reused row copies the message
        // now bound to it rather than an earlier one.
        holder.itemView.setOnLongClickListener {
            TextCopyHelper.copyWithSelection(context, L10n.t("💬 نسخ الرسالة"), msgText)
            // Returning true consumes the long press.
            true
        }

        // The two holders have the same fields but are separate types, so each branch is needed
        // for the smart cast.
        if (holder is MeVH) {
            holder.text.text = msgText
            holder.time.text = time
        } else if (holder is OtherVH) {
            holder.text.text = msgText
            holder.time.text = time
        }
    }

    override fun getItemCount(): Int = list.size

    /**
     * Both holders look up the same ids, so both row layouts must define txtPMText and txtPMTime.
     */
    class MeVH(v: View) : RecyclerView.ViewHolder(v) {
        val text: TextView = v.findViewById(R.id.txtPMText)
        val time: TextView = v.findViewById(R.id.txtPMTime)
    }

    class OtherVH(v: View) : RecyclerView.ViewHolder(v) {
        val text: TextView = v.findViewById(R.id.txtPMText)
        val time: TextView = v.findViewById(R.id.txtPMTime)
    }
}
