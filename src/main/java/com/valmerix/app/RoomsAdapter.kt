/*
 * Binds rooms to RecyclerView rows showing the title, owner, level, ID, member count and picture,
 * and passes the tapped room to onEnterClick. The picture field is first tried as Base64 image
 * data. If that yields no bitmap, it is handed to Glide as a load source. updateData swaps the
 * whole list.
 */
package com.valmerix.app

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

class RoomsAdapter(
    private var list: List<RoomListItem>,
    private val onEnterClick: (RoomListItem) -> Unit,
) : RecyclerView.Adapter<RoomsAdapter.RoomVH>() {

    class RoomVH(view: View) : RecyclerView.ViewHolder(view) {
        val imgRoom: ImageView = view.findViewById(R.id.imgRoom)
        val title: TextView = view.findViewById(R.id.tvRoomName)
        val info: TextView = view.findViewById(R.id.tvRoomInfo)
        val owner: TextView = view.findViewById(R.id.tvRoomOwner)
        val members: TextView = view.findViewById(R.id.tvRoomMembers)
        val enterBtn: Button = view.findViewById(R.id.btnEnterRoom)
    }

    companion object {
        /**
         * Runs once, when the companion object is first initialized, adding English text for the
         * two labels used in onBindViewHolder.
         */
        init {
            L10n.register(
                mapOf(
                    "المالك:" to "Owner:",
                    "المستوى:" to "Level:"
                )
            )
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RoomVH {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_room, parent, false)
        return RoomVH(view)
    }

    override fun onBindViewHolder(holder: RoomVH, position: Int) {
        val r = list[position]
        holder.title.text = r.title
        holder.owner.text = L10n.t("المالك:") + " " + r.owner

        // A blank displayId falls back to roomId, so the row never shows an empty ID.
        val displayedId = if (r.displayId.isBlank()) r.roomId else r.displayId
        holder.info.text = L10n.t("المستوى:") + " " + r.level + "  ·  ID: " + displayedId
        holder.members.text = r.membersCount.toString()


        // The default icon is set first because a recycled holder may still show the previous
        // room's picture.
        holder.imgRoom.setImageResource(android.R.drawable.sym_def_app_icon)
        if (r.image.isNotBlank()) {
            val bmp = decodeBase64(r.image)
            if (bmp != null) holder.imgRoom.setImageBitmap(bmp)
            else Glide.with(holder.itemView.context)
                .load(r.image)
                .placeholder(android.R.drawable.sym_def_app_icon)
                .into(holder.imgRoom)
        }

        // The lambda captures this row's item, so each click reports the room that was bound last.
        holder.enterBtn.setOnClickListener { onEnterClick(r) }
    }

    override fun getItemCount(): Int = list.size

    fun updateData(newList: List<RoomListItem>) {
        list = newList
        // Nothing is diffed, so every visible row is rebound.
        notifyDataSetChanged()
    }

    private fun decodeBase64(str: String): Bitmap? {
        return try {
            // Drops any header before the first comma, e.g. "data:image/png;base64,AAAA" becomes
            // "AAAA".
            val base = if (str.contains(",")) str.substringAfter(",") else str
            val bytes = Base64.decode(base, Base64.DEFAULT)
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        } catch (e: Exception) {
            null
        }
    }
}
