/*
 * Feeds a RecyclerView a flat list in which each page's emoji strings are preceded by a title
 * string, for as many pages as there are titles. The view type is decided per position by checking
 * whether the string appears in any page. Headers get a 30dp gold bold row and emojis get a 44dp
 * rounded, outlined cell. Tapping an emoji plays a short grow-and-shrink animation, then passes
 * that emoji to onEmojiClick.
 */
package com.valmerix.app

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * أداة عرض الإيموجي مع عناوين
 */
class EmojiPageAdapter(
    private val pages: List<List<String>>,
    private val onEmojiClick: (String) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        private const val TYPE_HEADER = 0
        private const val TYPE_EMOJI = 1
    }

    // بناء قائمة مسطحة: عنوان ثم إيموجيات، عنوان ثم إيموجيات، ...
    private val items = mutableListOf<Any>()

    init {
        val titles = listOf(
            "الشتاكل", "الحيوانات", "الأكل",
            "ال车辆", "الأدوات", "الحب", "الحركة"
        )
        // Pages beyond the seventh get no title, so their emojis run on directly after the
        // previous section.
        pages.forEachIndexed { index, pageEmojis ->
            if (index < titles.size) {
                items.add(titles[index]) // العنوان
            }
            items.addAll(pageEmojis) // الإيموجيات
        }
    }

    override fun getItemViewType(position: Int): Int {
        val item = items[position]
        // A string is a header only if no page contains it. The pages are flattened again on every
        // call, so the cost grows with the total emoji count.
        return if (item is String && !pages.flatten().contains(item)) TYPE_HEADER else TYPE_EMOJI
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val density = parent.resources.displayMetrics.density
        return if (viewType == TYPE_HEADER) {
            // بطاقة العنوان - نص ذهبي صغير
            val tv = TextView(parent.context).apply {
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    (30 * density).toInt()
                )
                setTextColor(Color.parseColor("#FFD700")) // بطاقة العنوان - نص ذهبي صغير
                textSize = 12f
                typeface = Typeface.DEFAULT_BOLD
                setPadding((8 * density).toInt(), 0, 0, 0)
                gravity = Gravity.CENTER_VERTICAL
            }
            HeaderVH(tv)
        } else {
            // خلية إيموجي
            val tv = TextView(parent.context).apply {
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    (44 * density).toInt()
                )
                textSize = 26f
                gravity = Gravity.CENTER
                setTextColor(Color.WHITE)
                background = GradientDrawable().apply {
                    setColor(Color.parseColor("#151A30"))
                    cornerRadius = 6f
                    setStroke(1, Color.parseColor("#222244"))
                }
            }
            EmojiVH(tv)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is HeaderVH) {
            (holder.itemView as TextView).text = "  ${items[position]}"
        } else if (holder is EmojiVH) {
            val emoji = items[position] as String
            (holder.itemView as TextView).text = emoji
            // The listener is rebound on every bind, so a recycled cell always reports its current
            // emoji.
            holder.itemView.setOnClickListener {
                // The callback runs when the 80 ms enlarge ends, at the same moment the
                // shrink-back starts.
                it.animate().scaleX(1.4f).scaleY(1.4f).setDuration(80).withEndAction {
                    it.animate().scaleX(1f).scaleY(1f).setDuration(80).start()
                    onEmojiClick(emoji)
                }.start()
            }
        }
    }

    class EmojiVH(v: View) : RecyclerView.ViewHolder(v)
    class HeaderVH(v: View) : RecyclerView.ViewHolder(v)
}
