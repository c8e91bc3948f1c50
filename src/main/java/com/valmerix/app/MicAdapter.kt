package com.valmerix.app

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.util.Base64
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.BitmapImageViewTarget

class MicAdapter(
    private val list: MutableList<MicModel>,
    private val onClick: (MicModel) -> Unit,
    private val onLongClick: (MicModel) -> Unit = {}
) : RecyclerView.Adapter<MicAdapter.VH>() {

    // Holds mic.index values, not adapter positions.
    private val selectedMics = mutableSetOf<Int>()

    // Per-seat size for the grid, set from the available screen area via
    // [updateSeatSize] or [setFixedSeatSize].
    private var seatSizePx = 0

    class VH(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.txtName)
        val gifts: TextView = view.findViewById(R.id.txtGifts)
        val image: ImageView = view.findViewById(R.id.imgUser)
        val frame: ImageView = view.findViewById(R.id.imgFrame)
        val container: FrameLayout = view.findViewById(R.id.micContainer)
        val cpBadge: TextView = view.findViewById(R.id.txtCpBadge)
        val seatGlow: ImageView = view.findViewById(R.id.imgSeatGlow)
        val seatGlyph: ImageView = view.findViewById(R.id.imgSeatGlyph)
        val statusBadge: ImageView = view.findViewById(R.id.imgStatusBadge)
        val globalLock: ImageView = view.findViewById(R.id.imgGlobalLock)
        /**
         * Same view id as globalLock, so both fields refer to one view.
         */
        val imgGlobalLock: ImageView = view.findViewById(R.id.imgGlobalLock)
        val selection: View = view.findViewById(R.id.imgSelection)

        val glowAnimators = ArrayList<ObjectAnimator>()
        val shimmerAnims = ArrayList<ValueAnimator>()

        fun cancelGlow() {
            glowAnimators.forEach { it.cancel() }
            glowAnimators.clear()
        }

        fun cancelShimmer() {
            shimmerAnims.forEach { it.cancel() }
            shimmerAnims.clear()
            VipGlow.clearShader(name)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        // Density for dp -> px tuning of fonts/paddings (layout size is set in code).
        density = parent.context.resources.displayMetrics.density
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_mic, parent, false)
        return VH(view)
    }

    // Density stays 1f until the first onCreateViewHolder. Seat sizes computed before any holder
    // exists use 1 px per dp.
    private var density = 1f

    // ── Grid stats (query before binding) ──────────────────────────────────
    //
    // Compact mode (< 40 items): columns grow with item count (one per 5
    // items), capped at 6, so there are at most 5 rows. Seats stay 1:1.
    // Big mode (>= 40 items): grid locks to 8 columns and adds rows as
    // needed; seats are 1:1.
    fun isBigMode(): Boolean = itemCount >= 40
    fun getGridColumns(): Int {
        val n = itemCount
        if (n <= 0) return 6
        // Example: 12 items gives ceil(2.4) = 3 columns. 29 items gives 6. 39 items gives 6
        // columns and 7 rows. An empty list reports 6 columns.
        return if (n >= 40) BIG_MODE_COUNT_COL else
            kotlin.math.ceil(n / 5.0).toInt().coerceIn(1, 6)
    }

    // Coerced to at least 1 so an empty list never divides the height by zero in updateSeatSize.
    fun getGridRows(): Int = kotlin.math.ceil(itemCount.toDouble() / getGridColumns()).toInt().coerceAtLeast(1)

    // Seat size for a 6 x 5 grid, reserving 30dp of the height; never below 44dp.
    fun computeBaseSeatSize(availableWidthPx: Int, availableHeightPx: Int): Int {
        // Example: density 3, 1080x1000px gives min(1080/6 = 180, (1000 - 90)/5 = 182) = 180px.
        // The floor is 44dp = 132px.
        return minOf(availableWidthPx / 6f, (availableHeightPx - 30f * density) / 5f)
            .toInt()
            .coerceAtLeast((44 * density).toInt())
    }

    // Update the grid's seat size when dimensions change (e.g. orientation).
    fun updateSeatSize(availableWidthPx: Int, availableHeightPx: Int): Boolean {
        // The 30dp is taken off each row's share of the height, not off the whole height. Example:
        // density 3, 1080x900px, 12 items gives 3 columns and 4 rows, so min(360, 225 - 90) =
        // 135px, just above the 132px floor.
        val size = minOf(availableWidthPx.toFloat() / getGridColumns(), availableHeightPx.toFloat() / getGridRows() - 30f * density)
            .toInt().coerceAtLeast((44 * density).toInt())
        // False tells the caller nothing changed, so no rebind is needed.
        if (size == seatSizePx) return false
        seatSizePx = size
        return true
    }

    // Auto-shrink guard: if the GIFT counter still overflows after the normal
    // scale-down, inch its text size down until it fits (or hits the floor).
    // Measured against the TextView's parent width so the last digit shows.
    private fun fitGiftsCounter(holder: VH) {
        val txt = holder.gifts
        val parent = txt.parent as? View ?: return
        val availablePx = parent.width - parent.paddingLeft - parent.paddingRight -
            txt.paddingLeft - txt.paddingRight
        // Before layout the parent width is 0, so nothing is shrunk.
        if (availablePx <= 0) return
        val str = txt.text.toString()
        var size = txt.textSize
        // At most 60 steps of 0.5px, so the text shrinks by 30px at most. It also stops at 3px.
        // Each step resets the size so the next measurement uses it.
        for (guard in 0 until 60) {
            if (size <= 3f || txt.paint.measureText(str) <= availablePx) break
            size -= 0.5f
            txt.setTextSize(TypedValue.COMPLEX_UNIT_PX, size)
        }
    }

    private fun applySeatSize(holder: VH) {
        val edge = seatSizePx
        // Zero means no size has been set yet, so layout sizes from XML are kept.
        if (edge <= 0) return
        val edgeF = edge.toFloat()
        // Avatar image is 78% of the seat. Glow is 2dp smaller than the seat
        // (at least 48dp). Glyph is 40% of the seat.
        val imgDim = (edgeF * 0.78f).toInt()
        // The 48dp floor can exceed the seat. Example: density 3, 132px seat gives 126px, raised
        // to 144px.
        val glowDim = (edge - dp(2f)).coerceAtLeast(dp(48f))
        val glyph = (edgeF * 0.40f).toInt()
        val badge = dp(20f)

        holder.container.layoutParams = holder.container.layoutParams.apply { width = edge; height = edge }
        holder.image.layoutParams = holder.image.layoutParams.apply { width = imgDim; height = imgDim }
        holder.seatGlow.layoutParams = holder.seatGlow.layoutParams.apply { width = glowDim; height = glowDim }
        holder.seatGlyph.layoutParams = holder.seatGlyph.layoutParams.apply { width = glyph; height = glyph }
        holder.frame.layoutParams = holder.frame.layoutParams.apply { width = edge; height = edge }
        holder.selection.layoutParams = holder.selection.layoutParams.apply { width = edge; height = edge }
        holder.statusBadge.layoutParams = holder.statusBadge.layoutParams.apply { width = badge; height = badge }

        // Text sizes scale with the seat so tiny cells don't overlap and big
        // seats stay readable.
        val textScale = edgeF / density * 0.13f
        holder.name.textSize = maxOf(6.5f, textScale * 0.8f)
        holder.gifts.textSize = maxOf(6.5f, textScale * 0.9f)
        // Once laid out, shrink the gifts font a notch at a time until the
        // full string fits, so the last digit is never cut off.
        holder.gifts.post { fitGiftsCounter(holder) }
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val mic = list[position]
        // User-seat = a slot with an occupant (non-blank userId).
        val isOccupied = mic.userId.isNotBlank()

        // Stop any lingering speaking glow from a previous user to avoid leaks.
        stopSpeaking(holder)

        applySeatSize(holder)

        // 🔹 Set Name — "Mic N" placeholder for empty seats. An equipped
        // decoration renders after the nickname with 2 spaces of margin.
        holder.name.text = when {
            // The index is zero-based, so index 0 shows "Mic 1".
            !isOccupied -> "Mic ${mic.index + 1}"
            mic.deco.isBlank() -> mic.name
            else -> "${mic.name}  ${mic.deco}"
        }

        // 🔹 VIP name glow. Cancel the previous shimmer first
        // (RecyclerView reuses the holder).
        holder.cancelShimmer()
        // A returned animator is stored so cancelShimmer stops it on rebind and recycle.
        VipGlow.applyStatic(holder.name, mic.vipLevel, 4f * density, 2f, Color.BLACK)
            ?.let { holder.shimmerAnims.add(it) }

        // 🔹 Gifts counter: gift icon followed by the number.
        holder.gifts.text = "🎁 ${mic.giftsReceived}"
        holder.gifts.visibility = View.VISIBLE
        // Guard against the fixed-size pill overflowing on very long counts:
        // once laid out, shrink the font if the text still exceeds the box.
        holder.gifts.post { fitGiftsCounter(holder) }

        // 🔹 CP Badge: show it if present, else hide
        if (mic.cpBadge.isNotEmpty()) {
            holder.cpBadge.text = mic.cpBadge
            holder.cpBadge.visibility = View.VISIBLE
        } else {
            holder.cpBadge.text = ""
            holder.cpBadge.visibility = View.GONE
        }

        // Reset image source before binding.
        holder.image.setImageBitmap(null)
        // Cancels any pending Glide request on this view so an earlier occupant's image cannot
        // land after rebinding. Any throw is swallowed so binding continues.
        try { Glide.with(holder.itemView.context).clear(holder.image) } catch (_: Throwable) {}

        if (!isOccupied) {
            bindEmptySeat(holder, mic)
        } else {
            bindOccupiedSeat(holder, mic)
        }

        // 🔹 Selection highlight
        holder.selection.visibility = if (selectedMics.contains(mic.index)) View.VISIBLE else View.GONE

        // 🔹 Click listener — empty seats → callback only, occupied → toggle selection and callback.
        holder.container.setOnClickListener {
            if (!isOccupied) {
                onClick(mic)
            } else {
                if (selectedMics.contains(mic.index)) {
                    selectedMics.remove(mic.index)
                } else {
                    selectedMics.add(mic.index)
                }
                notifyItemChanged(position)
                onClick(mic)
            }
        }

        // 🔹 Long-press — ignored on empty seats.
        holder.container.setOnLongClickListener {
            // Returning false leaves the long press unconsumed for empty seats.
            if (!isOccupied) false else {
                onLongClick(mic)
                true
            }
        }
    }

    // ── Empty / occupied seat rendering ──────────────────────────────────────

    // Empty seat: hide avatar + overlays and show a glyph based on lock
    // state. The image was already cleared in onBindViewHolder so recycled
    // bitmaps can't flash.
    private fun bindEmptySeat(holder: VH, mic: MicModel) {
        holder.image.visibility = View.GONE
        holder.seatGlow.visibility = View.GONE
        holder.statusBadge.visibility = View.GONE
        holder.globalLock.visibility = View.GONE
        holder.frame.visibility = View.GONE
        holder.container.alpha = 1f
        // A recycled holder may still be running an occupant's frame animation.
        AvatarRenderer.stopFrameAnimation(holder.frame)

        glyphContent(holder, holder.seatGlyph, holder.container, mic)
    }

    // Pick the empty-seat state: an admin-managed mic and a locked mic come
    // first, then the room-wide lock mode (2 = locked, 1 = admin), else open.
    private fun glyphContent(h: VH, glyph: ImageView, container: FrameLayout, mic: MicModel) {
        // Precedence: a managed mic beats a locked mic, which beats the room-wide mode.
        val state = when {
            mic.managed -> STATE_ADMIN
            mic.locked -> STATE_LOCKED
            mic.roomMicLockMode == 2 -> STATE_LOCKED
            mic.roomMicLockMode == 1 -> STATE_ADMIN
            else -> STATE_OPEN
        }
        when (state) {
            STATE_OPEN -> {
                container.setBackgroundResource(R.drawable.mic_bg_open)
                glyph.setImageResource(R.drawable.ic_seat_plus)
                glyph.setColorFilter(Color.parseColor("#6EE7A8"))
            }
            STATE_LOCKED -> {
                container.setBackgroundResource(R.drawable.mic_bg_locked)
                glyph.setImageResource(R.drawable.ic_seat_lock)
                glyph.setColorFilter(Color.parseColor("#F87171"))
            }
            STATE_ADMIN -> {
                container.setBackgroundResource(R.drawable.mic_bg_admin)
                glyph.setImageResource(R.drawable.ic_seat_shield)
                glyph.setColorFilter(Color.parseColor("#FBBF24"))
            }
        }
        // On empty seats the room lock icon shows only for mode 2. Occupied seats show it for mode
        // 1 or 2.
        if (mic.roomMicLockMode == 2) {
            h.imgGlobalLock.visibility = View.VISIBLE
        } else {
            h.imgGlobalLock.visibility = View.GONE
        }
        glyph.visibility = View.VISIBLE
    }

    private fun bindOccupiedSeat(holder: VH, mic: MicModel) {
        // Reset the background so a recycled holder doesn't show a stale one.
        holder.container.setBackgroundResource(R.drawable.mic_bg_user)
        holder.seatGlyph.visibility = View.GONE
        holder.image.visibility = View.VISIBLE
        // Undoes the 0.85 alpha a muted occupant may have left on this holder.
        holder.container.alpha = 1f

        when (mic.roomMicLockMode) {
            1 -> {
                holder.globalLock.visibility = View.VISIBLE
                holder.globalLock.setImageResource(R.drawable.ic_seat_shield)
                holder.globalLock.setColorFilter(Color.parseColor("#FDBC4C"))
            }
            2 -> {
                holder.globalLock.visibility = View.VISIBLE
                holder.globalLock.setImageResource(R.drawable.ic_seat_lock)
                holder.globalLock.setColorFilter(Color.parseColor("#F2555F"))
            }
            else -> holder.globalLock.visibility = View.GONE
        }

        // Seat frame overlay, animated via AvatarRenderer.
        val frameBmp = try {
            // A blank frame name is passed as null. Any throw means no frame is shown.
            AvatarRenderer.frameBitmap(mic.frame.ifBlank { null })
        } catch (_: Throwable) { null }
        if (frameBmp != null) {
            holder.frame.setImageBitmap(frameBmp)
            holder.frame.visibility = View.VISIBLE
            // If the animation cannot start, the frame is hidden rather than left static.
            try { AvatarRenderer.startFrameAnimation(holder.frame, mic.frame.ifBlank { null }) } catch (_: Throwable) { holder.frame.visibility = View.GONE }
        } else {
            AvatarRenderer.stopFrameAnimation(holder.frame)
            holder.frame.setImageBitmap(null)
            holder.frame.visibility = View.GONE
        }

        val gif = mic.gifAvatar
        // The GIF path needs both a non-blank URL and active VIP. It skips the bitmap cache
        // entirely but still binds the status badge before returning.
        if (gif.isNotBlank() && VipGlow.isActive(mic.vipLevel)) {
            // Animated GIF avatar for VIP users
            VipGlow.clipCircle(holder.image, true)
            Glide.with(holder.image)
                .load(gif)
                .centerCrop()
                .placeholder(android.R.drawable.sym_def_app_icon)
                .error(android.R.drawable.sym_def_app_icon)
                .into(holder.image)
            bindMicStatus(holder, mic)
            return
        }
        VipGlow.clipCircle(holder.image, false)

        // The key uses the image string's hashCode, not the string itself. Changing user, frame or
        // image gives a new entry.
        val cacheKey = mic.userId + "|" + mic.frame + "|" + mic.image.hashCode()
        val frameType: String? = mic.frame.ifBlank { null }
        // Cache check first.
        val cached = bitmapCache[cacheKey]
        if (cached != null && !cached.isRecycled) {
            holder.image.setImageBitmap(cached)
        } else {
            // Fallback initial and async load — URL and base-64 handled separately.
            val initial = mic.name.take(1).uppercase()
            // Masking the sign bit keeps the index non-negative for negative hash codes, including
            // Int.MIN_VALUE. An empty name hashes to 0 and draws no letter.
            val colorIndex = (mic.name.hashCode() and Int.MAX_VALUE) % avatarColors.size
            val fallbackBitmap = AvatarRenderer.circle(createInitialAvatar(initial, avatarColors[colorIndex]))
            // The initial avatar is cached under the key only when there is no image to load, so a
            // later bind with the same key retries the decode or load.
            if (mic.image.isBlank()) bitmapCache[cacheKey] = fallbackBitmap
            holder.image.setImageBitmap(fallbackBitmap)

            if (mic.image.isNotBlank()) {
                val context = holder.itemView.context
                // Base-64 is tried first. Anything that does not decode to an image is treated as
                // a URL for Glide.
                val decoded = decodeBase64Image(mic.image)
                if (decoded != null) {
                    val base64Bitmap = AvatarRenderer.circle(decoded)
                    bitmapCache[cacheKey] = base64Bitmap
                    holder.image.setImageBitmap(base64Bitmap)
                } else {
                    Glide.with(context)
                        .asBitmap()
                        .load(mic.image)
                        .placeholder(android.R.drawable.sym_def_app_icon)
                        .error(android.R.drawable.sym_def_app_icon)
                        .override(400, 400)
                        .into(object : BitmapImageViewTarget(holder.image) {
                            // Replaces the default target behaviour so the circle-cropped bitmap
                            // is shown and cached. A null resource leaves the current image.
                            override fun setResource(resource: Bitmap?) {
                                if (resource != null) {
                                    val remoteBitmap = AvatarRenderer.circle(resource)
                                    bitmapCache[cacheKey] = remoteBitmap
                                    holder.image.setImageBitmap(remoteBitmap)
                                }
                            }
                        })
                }
            }
        }
        bindMicStatus(holder, mic)
    }

    // Status badge and speaking glow for occupied seats.
    private fun bindMicStatus(holder: VH, mic: MicModel) {
        if (mic.muted) {
            holder.seatGlow.visibility = View.GONE
            holder.statusBadge.visibility = View.VISIBLE
            holder.statusBadge.setImageResource(R.drawable.ic_seat_mic_off)
            holder.statusBadge.setBackgroundResource(R.drawable.bg_status_badge_red)
            holder.statusBadge.setColorFilter(Color.WHITE)
            holder.container.alpha = 0.85f
        } else {
            holder.statusBadge.visibility = View.VISIBLE
            holder.statusBadge.setImageResource(R.drawable.ic_mic_green)
            holder.statusBadge.setBackgroundResource(R.drawable.bg_status_badge_green)
            holder.statusBadge.setColorFilter(Color.WHITE)
            holder.container.alpha = 1f
            // The glow runs for every unmuted occupant.
            startSpeaking(holder)
        }
    }

    // Start a continuous, oscillating "speaking" glow on the seat ring.
    // All three properties (alpha/scaleX/scaleY) repeat forever, so
    // `stopSpeaking` must be invoked from onBindViewHolder and onViewRecycled,
    // otherwise holder reuse leaves animations running.
    private fun startSpeaking(holder: VH) {
        val glow = holder.seatGlow
        glow.visibility = View.VISIBLE
        glow.alpha = 0.4f
        glow.scaleX = 0.96f
        glow.scaleY = 0.96f

        // Cancel any previous animators before starting fresh ones.
        holder.cancelGlow()

        // 850ms reversing gives a 1.7s in-and-out pulse.
        val alphaAnim = ObjectAnimator.ofFloat(glow, "alpha", 0.4f, 1f).apply {
            duration = 850
            repeatCount = ObjectAnimator.INFINITE
            repeatMode = ObjectAnimator.REVERSE
        }
        val scaleXAnim = ObjectAnimator.ofFloat(glow, "scaleX", 0.96f, 1.05f).apply {
            duration = 850
            repeatCount = ObjectAnimator.INFINITE
            repeatMode = ObjectAnimator.REVERSE
        }
        val scaleYAnim = ObjectAnimator.ofFloat(glow, "scaleY", 0.96f, 1.05f).apply {
            duration = 850
            repeatCount = ObjectAnimator.INFINITE
            repeatMode = ObjectAnimator.REVERSE
        }
        holder.glowAnimators.add(alphaAnim)
        holder.glowAnimators.add(scaleXAnim)
        holder.glowAnimators.add(scaleYAnim)
        holder.glowAnimators.forEach { it.start() }
    }

    // Stop the speaking glow and reset ring scale/alpha so the next bind starts
    // from a clean slate. Called before any rebind AND from onViewRecycled.
    private fun stopSpeaking(holder: VH) {
        holder.cancelGlow()
        val glow = holder.seatGlow
        glow.visibility = View.GONE
        // Resets to neutral values. startSpeaking sets its own starting values.
        glow.alpha = 1f
        glow.scaleX = 1f
        glow.scaleY = 1f
    }

    private val avatarColors = intArrayOf(
        0xFFE91E63.toInt(), 0xFF9C27B0.toInt(), 0xFF3F51B5.toInt(), 0xFF2196F3.toInt(),
        0xFF009688.toInt(), 0xFF4CAF50.toInt(), 0xFFFF9800.toInt(), 0xFF795548.toInt(),
        0xFF607D8B.toInt(), 0xFFF44336.toInt(), 0xFF673AB7.toInt(), 0xFF00BCD4.toInt()
    )

    private val bitmapCache = HashMap<String, Bitmap>()

    private fun createInitialAvatar(initial: String, bgColor: Int): Bitmap {
        val size = 200
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = bgColor
            style = Paint.Style.FILL
        }
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, bgPaint)

        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textSize = 100f
            textAlign = Paint.Align.CENTER
            typeface = Typeface.DEFAULT_BOLD
        }
        // The ascent is negative, so this shift puts the glyph's vertical middle at the bitmap
        // centre.
        val textY = (size / 2f) - ((textPaint.descent() + textPaint.ascent()) / 2f)
        canvas.drawText(initial, size / 2f, textY, textPaint)

        return bitmap
    }

    private fun decodeBase64Image(imageStr: String): Bitmap? {
        return try {
            var base64String = imageStr
            // Drops a data-URI header such as "data:image/png;base64," by cutting at the first
            // comma.
            if (base64String.contains(",")) {
                base64String = base64String.substringAfter(",")
            }
            // Strings under 100 characters return null, which sends the caller down the URL path.
            if (base64String.length < 100) return null
            val decodedBytes = Base64.decode(base64String, Base64.DEFAULT)
            if (decodedBytes.isEmpty()) return null
            // This bounds-only pass reads just the dimensions. Bytes that are not an image leave
            // the width or height non-positive, which returns null.
            val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.size, options)
            if (options.outWidth <= 0 || options.outHeight <= 0) return null
            val finalOptions = BitmapFactory.Options().apply {
                inSampleSize = calculateInSampleSize(options, 400, 400)
            }
            BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.size, finalOptions)
        } catch (e: Exception) {
            Log.e("MicAdapter", "Base64 decode failed: ${e.message}")
            null
        }
    }

    private fun calculateInSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
        var inSampleSize = 1
        if (options.outHeight > reqHeight || options.outWidth > reqWidth) {
            val halfHeight = options.outHeight / 2
            val halfWidth = options.outWidth / 2
            // Power-of-two sampling that never goes below the requested size. Example: 1600x1200
            // to 400x400: halves are 800x600, the sample becomes 2, then 300 < 400 stops it, so
            // the result decodes at 800x600.
            while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
                inSampleSize *= 2
            }
        }
        return inSampleSize
    }

    override fun getItemCount() = list.size

    // -------------------------
    // Public helper functions
    // -------------------------

    fun getSelectedMics(): List<Int> = selectedMics.toList()

    fun clearSelection() {
        selectedMics.clear()
        // Full refresh because any seat may have been highlighted.
        notifyDataSetChanged()
    }

    // newList must be a different object from list. clear() runs first, so passing the same list
    // leaves zero seats.
    fun updateData(newList: List<MicModel>) {
        list.clear()
        list.addAll(newList)
        notifyDataSetChanged()
    }

    // Clean up when the ViewHolder is recycled to prevent memory leaks
    override fun onViewRecycled(holder: VH) {
        super.onViewRecycled(holder)
        stopSpeaking(holder)
        holder.cancelShimmer()
        AvatarRenderer.stopFrameAnimation(holder.frame)
        try { Glide.with(holder.itemView.context).clear(holder.image) } catch (_: Throwable) {}
    }

    private val STATE_OPEN = 0
    private val STATE_LOCKED = 1
    private val STATE_ADMIN = 2
    private val BIG_MODE_COUNT_COL = 8

    private fun dp(v: Float): Int = (v * density).toInt()

    // Override the adaptive seat-size and set it to an explicit px. Returns
    // true if the value changed (caller should notifyDataSetChanged).
    fun setFixedSeatSize(px: Int): Boolean {
        if (seatSizePx == px) return false
        seatSizePx = px
        return true
    }
}
