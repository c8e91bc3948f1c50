/*
 * Shows a ranked list of trending rooms in a RecyclerView. Each bind fills in the rank, text and
 * picture, where the picture comes from inline Base64 data or else through Glide. Both the enter
 * button and a tap on the row pass the room to onEnterClick. New data arrives through updateData,
 * which redraws everything, or through applyUpdate, which diffs by roomId.
 */
package com.valmerix.app

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide

class TrendingAdapter(
    private var list: List<TrendingRoom>,
    private val onEnterClick: (TrendingRoom) -> Unit
) : RecyclerView.Adapter<TrendingAdapter.TrendVH>() {

    companion object { init { L10n.register(mapOf("المالك:" to "Owner:", "المستوى:" to "Level:", "دخول" to "Join")) } }
    class TrendVH(view: View) : RecyclerView.ViewHolder(view) {
        val rank: TextView = view.findViewById(R.id.tvRank)
        val img: ImageView = view.findViewById(R.id.imgTrendRoom)
        val name: TextView = view.findViewById(R.id.tvTrendName)
        val stats: TextView = view.findViewById(R.id.tvTrendStats)
        val owner: TextView = view.findViewById(R.id.tvTrendOwner)
        val enter: Button = view.findViewById(R.id.btnEnterTrend)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TrendVH =
        TrendVH(LayoutInflater.from(parent.context).inflate(R.layout.item_trending, parent, false))

    override fun onBindViewHolder(holder: TrendVH, position: Int) {
        val item = list[position]
        val rank = position + 1
        val medals = arrayOf("🥇", "🥈", "🥉")
        val medalColors = intArrayOf(
            Color.parseColor("#FFD700"),
            Color.parseColor("#C0C0C0"),
            Color.parseColor("#CD7F32")
        )

        // Rank is the 1-based position, and positions 0 to 2 get a medal and its color. For
        // example, position 1 shows the silver medal in #C0C0C0, while position 3 shows "4" in
        // white.
        holder.rank.text = if (rank <= 3) medals[position] else rank.toString()
        holder.rank.setTextColor(if (rank <= 3) medalColors[position] else Color.WHITE)

        holder.name.text = item.title
        holder.stats.text =
            "⭐ ${L10n.t("المستوى:")} ${item.level}  •  💎 ${item.support} • 🎁 ${item.gifts} • 👥 ${item.users}"
        holder.owner.text = "${L10n.t("المالك:")} ${item.owner}"
        holder.enter.text = L10n.t("دخول")

        // Holders are recycled, so any pending Glide load from the previous row is cleared and the
        // default icon is set first; a blank image keeps that icon.
        Glide.with(holder.img.context).clear(holder.img)
        holder.img.setImageResource(android.R.drawable.sym_def_app_icon)
        try {
            holder.img.clipToOutline = true
        } catch (_: Exception) {}

        if (item.image.isNotBlank()) {
            // A string that decodes as image data is shown directly. Otherwise the string goes to
            // Glide as a load source, with the default icon as placeholder.
            val bmp = decodeBase64(item.image)
            if (bmp != null) {
                holder.img.setImageBitmap(bmp)
            } else {
                Glide.with(holder.img.context)
                    .load(item.image)
                    .placeholder(android.R.drawable.sym_def_app_icon)
                    .into(holder.img)
            }
        }

        holder.enter.setOnClickListener { onEnterClick(item) }
        // The press shrinks the row to 96% over 70 ms and springs it back over 90 ms, but
        // onEnterClick runs at once rather than after the animation.
        holder.itemView.setOnClickListener {
            holder.itemView.animate()
                .scaleX(0.96f).scaleY(0.96f)
                .setDuration(70)
                .withEndAction {
                    holder.itemView.animate()
                        .scaleX(1f).scaleY(1f)
                        .setDuration(90)
                        .start()
                }
                .start()
            onEnterClick(item)
        }
    }

    private fun decodeBase64(str: String): Bitmap? {
        return try {
            // Drops everything up to the first comma, skipping a prefix such as
            // "data:image/png;base64,". A decode error, or bytes that are not an image, give null.
            val parts = if (str.contains(",")) str.substringAfter(",") else str
            val decoded = Base64.decode(parts, Base64.DEFAULT)
            BitmapFactory.decodeByteArray(decoded, 0, decoded.size)
        } catch (e: Exception) {
            null
        }
    }

    override fun getItemCount(): Int = list.size

    /**
     * Keeps the given list reference and redraws all rows without item animations.
     */
    fun updateData(newList: List<TrendingRoom>) {
        list = newList
        notifyDataSetChanged()
    }

    fun applyUpdate(newList: List<TrendingRoom>) {
        val oldList = list
        // Copies the list, so the diff and later binds read a snapshot the caller cannot change.
        val safeNew = ArrayList(newList)
        // Nothing to diff or notify when both lists are empty.
        if (oldList.isEmpty() && safeNew.isEmpty()) return
        val diff = DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            override fun getOldListSize() = oldList.size
            override fun getNewListSize() = safeNew.size
            // Rows match by roomId. A matched row is rebound only if a shown field differs.
            override fun areItemsTheSame(oldPos: Int, newPos: Int) =
                oldList[oldPos].roomId == safeNew[newPos].roomId
            override fun areContentsTheSame(oldPos: Int, newPos: Int): Boolean {
                val a = oldList[oldPos]
                val b = safeNew[newPos]
                return a.title == b.title &&
                    a.owner == b.owner &&
                    a.level == b.level &&
                    a.image == b.image &&
                    a.users == b.users &&
                    a.gifts == b.gifts &&
                    a.support == b.support &&
                    a.roomId == b.roomId
            }
        })
        // The list is swapped before dispatching because the notifications trigger binds that read
        // it at the new positions.
        list = safeNew
        diff.dispatchUpdatesTo(this)
    }
}
