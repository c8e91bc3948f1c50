/*
 * Builds gift-picker cards entirely in code and binds each Gift from the fixed list to one card.
 * Each card shows either a remote or inline image loaded with Glide or a bundled drawable found by
 * name. onCreateViewHolder tags each child view so VH can find it again, and onBindViewHolder
 * fills those views. It also adds a type badge and, for lucky gifts, an odds line read from the
 * map supplied through setOdds. A tap stores that position as selected, redraws every row so only
 * that card gets the highlighted background and reduced opacity, then passes the gift to onClick.
 */
package com.valmerix.app

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide

class GiftAdapter(
    private val list: List<Gift>,
    private val onClick: (Gift) -> Unit
) : RecyclerView.Adapter<GiftAdapter.VH>() {

    /**
     * Index of the highlighted card; -1 means no card is selected, since no bound position can
     * equal it.
     */
    private var selectedPosition = -1
    /** giftId → SpinOdds — يُحدَّث عبر [setOdds] */
    private var odds: Map<String, LuckyGiftPoolManager.SpinOdds> = emptyMap()

    /** يُحدّث الأودز ويُعيد رسم القائمة */
    fun setOdds(value: Map<String, LuckyGiftPoolManager.SpinOdds>) {
        odds = value
        // Redraws every row because any lucky card's odds line may change; lucky rows bound before
        // the first call show the default odds text.
        notifyDataSetChanged()
    }

    /**
     * خريطة alias: مفتاح قديم → اسم المورد في R.drawable.
     */
    private val RES_ALIAS = mapOf("gift_diamond" to "gift_daimond")

    /**
     * Finds its children by the tags set in onCreateViewHolder, so a tag changed there but not
     * here breaks the lookup; badge and oddsLine are nullable, and every bind touches them through
     * safe calls.
     */
    class VH(view: View) : RecyclerView.ViewHolder(view) {
        val root: LinearLayout = view as LinearLayout
        val image: ImageView = view.findViewWithTag("img")
        val name: TextView = view.findViewWithTag("name")
        val price: TextView = view.findViewWithTag("price")
        val badge: TextView? = view.findViewWithTag("badge")
        val oddsLine: TextView? = view.findViewWithTag("odds")
    }

    /**
     * Converts dp to whole pixels by truncation; for example, 64 dp at density 2.0 gives 128 px,
     * and 6 dp at density 1.5 gives 9 px.
     */
    private fun dp(parent: ViewGroup, value: Int): Int =
        (value * parent.resources.displayMetrics.density).toInt()

    /**
     * Builds a fresh rounded-rectangle drawable on every bind; selection is checked before the
     * lucky style, so a selected lucky card looks like any other selected card.
     */
    private fun cardBackground(
        context: Context,
        selected: Boolean,
        lucky: Boolean
    ): GradientDrawable {
        val density = context.resources.displayMetrics.density

        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = 14f * density
            setColor(
                Color.parseColor(
                    when {
                        selected -> "#2A2F3A"
                        lucky -> "#10261C"
                        else -> "#1A1D24"
                    }
                )
            )
            // The stroke is 2 dp but never under one pixel: at density 0.4, the width 0.8
            // truncates to 0 and coerceAtLeast raises it to 1.
            setStroke(
                (2f * density).toInt().coerceAtLeast(1),
                Color.parseColor(
                    when {
                        selected -> "#FACC15"
                        lucky -> "#34D399"
                        else -> "#2A2F3A"
                    }
                )
            )
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        // The root must be a LinearLayout because VH casts the item view to one; the five children
        // are added below in display order.
        val root = LinearLayout(parent.context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dp(parent, 6), dp(parent, 8), dp(parent, 6), dp(parent, 8))
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }

        val image = ImageView(parent.context).apply {
            tag = "img"
            layoutParams = LinearLayout.LayoutParams(
                dp(parent, 64),
                dp(parent, 64)
            )
        }

        val name = TextView(parent.context).apply {
            tag = "name"
            textSize = 12f
            gravity = Gravity.CENTER
            maxLines = 1
        }

        val price = TextView(parent.context).apply {
            tag = "price"
            textSize = 13f
            gravity = Gravity.CENTER
            maxLines = 1
            setTypeface(null, Typeface.BOLD)
            setTextColor(Color.parseColor("#FACC15"))
        }

        val badge = TextView(parent.context).apply {
            tag = "badge"
            textSize = 9f
            gravity = Gravity.CENTER
            maxLines = 1
            setPadding(dp(parent, 4), dp(parent, 1), dp(parent, 4), dp(parent, 1))
        }

        val oddsLine = TextView(parent.context).apply {
            tag = "odds"
            textSize = 9f
            gravity = Gravity.CENTER
            maxLines = 2
            setTextColor(Color.parseColor("#9CA3AF"))
        }

        root.addView(image)
        root.addView(name)
        root.addView(price)
        root.addView(badge)
        root.addView(oddsLine)

        return VH(root)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        // Only gifts whose type is exactly lucky get the lucky card style, the lucky badge and the
        // odds line further down.
        val gift = list[position]
        val context = holder.itemView.context
        val isLucky = gift.type == "lucky"

        holder.price.text = "🪙 ${gift.price}"

        // An admin gift has its own image when it has a non-blank URL, or inline data that starts
        // with the data: prefix and is longer than ten characters; the URL wins when both exist.
        val hasAdminImage = gift.isAdmin && (
            gift.imageUrl.isNotBlank() ||
                (gift.imageData.startsWith("data:") && gift.imageData.length > 10)
            )

        if (hasAdminImage) {
            val src = if (gift.imageUrl.isNotBlank()) gift.imageUrl else gift.imageData

            // Glide shows the bundled crown drawable while loading and again if the load fails;
            // the name is shown without any prefix.
            Glide.with(context)
                .load(src)
                .placeholder(R.drawable.gift_crown)
                .error(R.drawable.gift_crown)
                .into(holder.image)

            holder.name.text = gift.name
        } else {
            /**
             * البحث عن الصورة في drawable بالاسم، ثم عبر RES_ALIAS،
             * ثم fallback إلى gift_crown لو الصورة غير موجودة.
             */
            var resId = context.resources.getIdentifier(
                gift.image,
                "drawable",
                context.packageName
            )

            // getIdentifier returns 0 when no drawable has that name, which triggers the alias
            // lookup and, if that also gives 0, the crown drawable.
            if (resId == 0) {
                val aliasName = RES_ALIAS[gift.image]

                if (aliasName != null) {
                    resId = context.resources.getIdentifier(
                        aliasName,
                        "drawable",
                        context.packageName
                    )
                }
            }

            // Cancels any pending image request left on this view by an earlier bind.
            Glide.with(context).clear(holder.image)
            if (resId != 0) {
                holder.image.setImageResource(resId)
            } else {
                holder.image.setImageResource(R.drawable.gift_crown)
            }

            // In this branch, an admin gift with a blank drawable name gets its effect's emoji put
            // before its name, so the card still shows a symbol.
            if (gift.isAdmin && gift.image.isBlank() && !hasAdminImage) {
                val effectEmoji = GiftEffectManager.giftEmoji(gift.effect)
                holder.name.text = "$effectEmoji ${gift.name}"
            } else {
                holder.name.text = gift.name
            }
        }

        // Labels for the non-lucky types; any other type, including an empty one, hides the badge.
        val typeLabels = mapOf(
            "hot" to "🔥 حار",
            "cp" to "💕 سي بي",
            "vip" to "💎 بلاتين",
            "special" to "👑 أساطير"
        )

        // Every branch sets visibility because recycled holders may still show a previous gift's
        // badge.
        if (isLucky) {
            holder.badge?.apply {
                visibility = View.VISIBLE
                text = "🎰 محظوظ"
                setTextColor(Color.parseColor("#34D399"))
            }
        } else {
            val label = typeLabels[gift.type]

            if (label != null) {
                holder.badge?.apply {
                    visibility = View.VISIBLE
                    text = label
                    setTextColor(Color.parseColor("#93C5FD"))
                }
            } else {
                holder.badge?.visibility = View.GONE
            }
        }

        if (isLucky) {
            val currentOdds = odds[gift.id]
            holder.oddsLine?.apply {
                visibility = View.VISIBLE
                // With no entry for the gift id, a fixed default line is shown; otherwise the
                // chance is shown as a truncated percentage, so winChance 0.257 gives 25%,
                // followed by the multiplier range.
                text = if (currentOdds == null) {
                    "🎲 10% مستلم + 90% بركة"
                } else {
                    "🎲 ${(currentOdds.winChance * 100).toInt()}% · ×${currentOdds.minMultiplier}-${currentOdds.maxMultiplier}"
                }
            }
        } else {
            holder.oddsLine?.visibility = View.GONE
        }

        // The row is compared by the position it is bound at, so after the full redraw only the
        // row at selectedPosition gets the selected style.
        val isSelected = position == selectedPosition

        holder.root.background = cardBackground(
            context = context,
            selected = isSelected,
            lucky = isLucky
        )

        // The selected card is also dimmed to 75% opacity.
        holder.root.alpha = if (isSelected) 0.75f else 1.0f

        // The listener captures the bind-time position; storing it and redrawing all rows before
        // calling onClick moves the highlight before the caller reacts.
        holder.itemView.setOnClickListener {
            selectedPosition = position
            notifyDataSetChanged()
            onClick(gift)
        }
    }

    override fun getItemCount(): Int = list.size
}
