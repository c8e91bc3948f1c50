/*
 * Binds a replaceable list of people-search results to row views. Each row shows a name, an ID and
 * an info line built from the level label, rank label and title. A rank badge appears only when
 * the rank has a label, and taps on the row or its profile button go to the caller's callback.
 * Photos load through Glide when the image field starts with "http". Otherwise a base64 value is
 * read asynchronously from users/<uid>/photo, guarded by a uid tag on the image view.
 */
package com.valmerix.app

import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.BitmapImageViewTarget
import com.valmerix.rvdb.RvDatabase

/**
 * Adapter for people-search result lists. Each row shows the name, the
 * visible ID, level/rank/title info, a rank badge and the photo, and opens
 * the user's profile through [onOpenProfile].
 */
class UserSearchAdapter(
    private var list: List<UserSearchItem>,
    private val onOpenProfile: (UserSearchItem) -> Unit,
) : RecyclerView.Adapter<UserSearchAdapter.UserVH>() {

    class UserVH(view: View) : RecyclerView.ViewHolder(view) {
        val imgUser: ImageView = view.findViewById(R.id.imgUser)
        val imgRank: ImageView = view.findViewById(R.id.imgUserRank)
        val tvName: TextView = view.findViewById(R.id.tvUserName)
        val tvId: TextView = view.findViewById(R.id.tvUserId)
        val tvInfo: TextView = view.findViewById(R.id.tvUserInfo)
        val btnProfile: TextView = view.findViewById(R.id.btnUserProfile)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UserVH {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_user_search, parent, false)
        return UserVH(v)
    }

    override fun onBindViewHolder(holder: UserVH, position: Int) {
        val item = list[position]

        // The name falls back to displayId, then uid, so a row with a blank name and a blank
        // displayId shows the raw uid.
        holder.tvName.text = item.name.ifBlank { item.displayId.ifBlank { item.uid } }
        holder.tvId.text = "ID: ${item.displayId.ifBlank { item.uid }}"

        // Non-blank parts are joined with " · ", and a title equal to the level label is skipped.
        // For example, level "Lv 5" with title "Lv 5" and a blank rank label yields just "Lv 5".
        val info = buildString {
            if (item.levelLabel.isNotBlank()) append(item.levelLabel)
            RankEngine.rankLabel(item.rank).takeIf { it.isNotBlank() }?.let {
                if (isNotEmpty()) append(" · ")
                append(it)
            }
            if (item.title.isNotBlank() && item.title != item.levelLabel) {
                if (isNotEmpty()) append(" · ")
                append(item.title)
            }
        }
        // A fully blank info line shows a fixed default label instead of an empty view.
        holder.tvInfo.text = info.ifBlank { "مستخدم" }

        if (item.rank.isNotBlank() && RankEngine.rankLabel(item.rank).isNotBlank()) {
            holder.imgRank.setImageDrawable(RankBadgeRenderer.drawable(item.rank, 120))
            holder.imgRank.visibility = View.VISIBLE
        } else {
            holder.imgRank.visibility = View.GONE
        }

        // Clearing first cancels any Glide request left from this recycled view's previous item,
        // and the placeholder shows until the new photo arrives.
        Glide.with(holder.imgUser.context).clear(holder.imgUser)
        holder.imgUser.setImageResource(android.R.drawable.sym_def_app_icon)
        loadPhoto(holder.imgUser, item)

        holder.itemView.setOnClickListener { onOpenProfile(item) }
        holder.btnProfile.setOnClickListener { onOpenProfile(item) }
    }

    // Loads the photo from an http URL via Glide, otherwise from the base64
    // photo stored under the user's record.
    private fun loadPhoto(img: ImageView, item: UserSearchItem) {
        // The callback in the database path compares this tag before it sets a bitmap.
        img.setTag(R.id.imgUser, item.uid)
        if (item.image.startsWith("http")) {
            try {
                Glide.with(img.context)
                    .asBitmap()
                    .load(item.image)
                    .dontAnimate()
                    .into(object : BitmapImageViewTarget(img) {
                        override fun setResource(resource: Bitmap?) {
                            // A null result is ignored, and if circle cropping throws, the
                            // uncropped bitmap is shown.
                            resource ?: return
                            try {
                                img.setImageBitmap(AvatarRenderer.circle(resource))
                            } catch (e: Exception) {
                                img.setImageBitmap(resource)
                            }
                        }
                    })
                // Returning skips the database lookup; an exception while starting the Glide
                // request falls through to it.
                return
            } catch (e: Exception) {
            }
        }
        // Without a failure listener, a missing value, a decode error or a null bitmap leaves the
        // placeholder in place.
        RvDatabase.getInstance().getReference("users").child(item.uid).child("photo")
            .get().addOnSuccessListener { snap ->
                val base64Str = snap.value?.toString()
                if (!base64Str.isNullOrEmpty()) {
                    try {
                        val bytes = android.util.Base64.decode(
                            base64Str,
                            android.util.Base64.DEFAULT
                        )
                        val bitmap = android.graphics.BitmapFactory
                            .decodeByteArray(bytes, 0, bytes.size)
                        // The tag check drops a late result when the view has since been rebound
                        // to a different user.
                        if (bitmap != null && img.getTag(R.id.imgUser) == item.uid) {
                            img.setImageBitmap(AvatarRenderer.circle(bitmap))
                        }
                    } catch (e: Exception) {
                    }
                }
            }
    }

    override fun getItemCount(): Int = list.size

    fun updateData(newList: List<UserSearchItem>) {
        list = newList
        // Every visible row rebinds, with no per-item change animations.
        notifyDataSetChanged()
    }

    companion object {
        /**
         * The registration runs once, when the class is first initialized.
         */
        init {
            // Registers an English translation for the Arabic "profile" label.
            L10n.register(
                mapOf(
                    "البروفايل" to "Profile",
                )
            )
        }
    }
}
