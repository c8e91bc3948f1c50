/*
 * RecyclerView adapter for home banners. Each row shows the banner title and an image, which Glide
 * loads from the image URL when there is one, or which is otherwise decoded from inline base64.
 * Tapping a row plays a short shrink-and-return animation and hands the banner to the click
 * callback. updateData replaces the whole list.
 */
package com.valmerix.app

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide

class BannersAdapter(
    private var list: List<HomeBanner>,
    private val onBannerClick: (HomeBanner) -> Unit
) : RecyclerView.Adapter<BannersAdapter.BannerVH>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BannerVH {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_banner, parent, false)
        return BannerVH(v)
    }

    override fun onBindViewHolder(holder: BannerVH, position: Int) {
        val b = list[position]
        holder.title.text = b.title
        holder.title.visibility = View.VISIBLE

        // Rows are recycled, so the previous Glide request is cleared first; otherwise a slow
        // earlier load could land on this row. The default icon stays when both sources are empty
        // or decoding fails.
        Glide.with(holder.img.context).clear(holder.img)
        holder.img.setImageResource(android.R.drawable.sym_def_app_icon)
        // Prefer the image URL (loaded with Glide), then an inline base64 data image.
        if (b.imageUrl.isNotEmpty()) {
            Glide.with(holder.img.context)
                .load(b.imageUrl)
                .placeholder(android.R.drawable.sym_def_app_icon)
                .into(holder.img)
        } else if (b.imageData.isNotEmpty()) {
            decodeDataImage(b.imageData)?.let { holder.img.setImageBitmap(it) }
        }

        try { holder.img.clipToOutline = true } catch (_: Exception) {}

        holder.itemView.setOnClickListener {
            holder.itemView.animate().scaleX(0.95f).scaleY(0.95f).setDuration(70)
                .withEndAction {
                    holder.itemView.animate().scaleX(1f).scaleY(1f).setDuration(90).start()
                }.start()
            // The callback runs at once and does not wait for the 160 ms (70 + 90) animation.
            onBannerClick(b)
        }
    }

    override fun getItemCount(): Int = list.size

    fun updateData(newList: List<HomeBanner>) {
        list = newList
        // No diff is computed, so every row is rebound.
        notifyDataSetChanged()
    }

    /** Decode a `data:image/...;base64,...` (or raw base64) banner image into a Bitmap. */
    private fun decodeDataImage(data: String): Bitmap? = try {
        // "data:image/png;base64,AAA" yields "AAA", and a string with no comma is kept whole.
        // Invalid base64 throws and is caught as null.
        val b64 = data.substringAfter(",", data)
        val bytes = Base64.decode(b64, Base64.DEFAULT)
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    } catch (_: Exception) { null }

    class BannerVH(view: View) : RecyclerView.ViewHolder(view) {
        val img: ImageView     = view.findViewById(R.id.imgBanner)
        val title: TextView    = view.findViewById(R.id.tvBannerTitle)
    }
}
