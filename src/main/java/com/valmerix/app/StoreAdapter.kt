/*
 * Shows store items in a RecyclerView list. Each row gets an icon, a name colour, a price line and
 * buy, fast-buy and gift buttons. The buttons depend on whether the item's "category:id" key is in
 * the owned set or the active set. setItems, setOwned and setActive replace that state and redraw
 * every row. Button taps go to the callbacks passed in, so the adapter runs no purchase logic
 * itself. The companion registers English strings with L10n when the class is first loaded.
 */
package com.valmerix.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class StoreAdapter(
    private var items: List<StoreItem>,
    private val onBuy: (StoreItem) -> Unit,
    private val onFastBuy: (StoreItem) -> Unit,
    private val onGift: (StoreItem) -> Unit,
    private val onActivate: (StoreItem) -> Unit,   // تفعيل عنصر مملوك
    private val onDeactivateRoom: (StoreItem) -> Unit = {}   // إيقاف roomSpecialId النشط
) : RecyclerView.Adapter<StoreAdapter.Holder>() {

    // Holds keys in the form "category:id", matching itemKey in onBindViewHolder, so a bare id
    // never matches.
    private val ownedIds = HashSet<String>()
    // المعرفات المُفعَّلة حالياً
    private val activeIds = HashSet<String>()
    // كاش لـ Bitmaps VIP حسب المستوى
    private val vipBadgeCache = HashMap<Int, Bitmap>()

    fun setItems(newItems: List<StoreItem>) { items = newItems; notifyDataSetChanged() }

    fun setOwned(ids: Set<String>) {
        // Clearing first means ids missing from the new set lose their owned state;
        // notifyDataSetChanged then rebinds every row.
        ownedIds.clear(); ownedIds.addAll(ids); notifyDataSetChanged()
    }

    fun setActive(ids: Set<String>) {
        activeIds.clear(); activeIds.addAll(ids); notifyDataSetChanged()
    }

    // يرسم فقاعة الشات كـ Bitmap للمعاينة في المتجر
    private fun bubblePreview(item: StoreItem, w: Int): Bitmap {
        // The preview is square, with the same width and height.
        val h = w
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // The margin is 6% of the width on each side, for example w=116 gives round(6.96)=7, so
        // the bubble is drawn in bounds 7..109.
        val margin = Math.round(w * 0.06f)
        val drawable = BubbleDrawable.forId(item.id, item.color)
        drawable.setBounds(margin, margin, w - margin, h - margin)
        drawable.draw(canvas)
        return bitmap
    }

    inner class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val emoji: TextView        = view.findViewById(R.id.tvStoreItemEmoji)
        val badge: ImageView       = view.findViewById(R.id.imgStoreVipBadge)
        val name: TextView         = view.findViewById(R.id.tvStoreItemName)
        val price: TextView        = view.findViewById(R.id.tvStoreItemPrice)
        val buy: Button            = view.findViewById(R.id.btnStoreItemBuy)
        val fast: Button           = view.findViewById(R.id.btnStoreItemFast)
        val gift: Button           = view.findViewById(R.id.btnStoreItemGift)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_store, parent, false)
        return Holder(view)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        val isBubble = item.category == "bubbles"
        // This is true for both specialId and roomSpecialId, so room items also get the coloured
        // name.
        val isSpecial = item.category == "specialId" || item.category == "roomSpecialId"
        val isRoomSpecial = item.category == "roomSpecialId"
        // A vip item with a level outside 1..10 falls through to the emoji branch.
        val isVip = item.category == "vip" && item.level in 1..10

        // شعار الشارة: VIP → Bitmap مرسوم، الفقاعة → Bitmap معاينة، عادي → إيموجي
        if (isBubble) {
            val dp = holder.itemView.resources.displayMetrics.density
            // The size is 58dp, which at density 2.0 gives 116 px, the same as the fixed VIP badge
            // size. The bubble bitmap is drawn again on every bind and is not cached.
            val sizePx = Math.round(58 * dp)
            holder.badge.setImageBitmap(bubblePreview(item, sizePx))
            holder.badge.visibility = View.VISIBLE
            holder.emoji.visibility = View.GONE
        } else if (isVip) {
            // يُعاد الرسم إذا لم يكن في الكاش أو أُعيد تدويره
            var badge = vipBadgeCache[item.level]
            // A cached bitmap that has been recycled can no longer be drawn, so it is replaced.
            if (badge == null || badge.isRecycled) {
                badge = VipBadgeRenderer.draw(holder.itemView.context, item.level, 116)
                vipBadgeCache[item.level] = badge
            }
            holder.badge.setImageBitmap(badge)
            holder.badge.visibility = View.VISIBLE
            holder.emoji.visibility = View.GONE
        } else {
            holder.badge.visibility = View.GONE
            holder.emoji.visibility = View.VISIBLE
            holder.emoji.text = item.emoji
        }
        holder.name.text  = item.name

        // أسماء المعرفات المميزة تُعرض بلونها إن وُجد
        if (isSpecial) {
            // معرف الروم: إيموجي بيت
            if (isRoomSpecial) holder.emoji.text = "🏠"
            // A colour of 0 means no colour is set, so the name falls back to white.
            holder.name.setTextColor(if (item.color != 0) item.color else Color.WHITE)
        } else {
            // The colour must be reset here because holders are reused; otherwise a special item's
            // colour would carry over to the next row.
            holder.name.setTextColor(Color.WHITE)
        }

        val isCp = item.category == "cp"
        // cp items show a single one-time price taken from weekPrice. "%,d" groups digits by the
        // default locale, for example 12500 becomes "12,500".
        holder.price.text = if (isCp)
            "${L10n.t("مرة واحدة")} 🪙${String.format("%,d", item.weekPrice)}"
        else
            "${L10n.t("أسبوع")} 🪙${String.format("%,d", item.weekPrice)}\n${L10n.t("شهر")} 🪙${String.format("%,d", item.monthPrice)}"

        val itemKey = "${item.category}:${item.id}"
        val owned   = ownedIds.contains(itemKey)
        val active  = activeIds.contains(itemKey)

        // roomSpecialId النشط: زر إلغاء
        if (active && isRoomSpecial) {
            holder.buy.text = L10n.t("🚫 إلغاء")
            holder.buy.setBackgroundResource(R.drawable.bg_btn_buy_owned)
            holder.buy.isEnabled = true
            holder.buy.setOnClickListener { onDeactivateRoom(item) }
        } else {
            when {
                // Active takes priority over owned; the button is disabled and shows a tick.
                active -> {
                    holder.buy.text = if (isCp) L10n.t("✓ معك") else L10n.t("✓ مفعّل")
                    holder.buy.setBackgroundResource(R.drawable.bg_btn_buy_disabled)
                    holder.buy.isEnabled = false
                }
                owned -> {
                    holder.buy.text = L10n.t("فعّل")
                    holder.buy.setBackgroundResource(R.drawable.bg_btn_buy_owned)
                    holder.buy.isEnabled = true
                    holder.buy.setOnClickListener { onActivate(item) }
                }
                else -> {
                    holder.buy.text = L10n.t("اشتري")
                    holder.buy.setBackgroundResource(R.drawable.bg_btn_buy)
                    holder.buy.isEnabled = true
                    holder.buy.setOnClickListener { onBuy(item) }
                }
            }
        }

        // زر الشراء السريع: موقوف عند الإمتلاك
        if (owned) {
            holder.fast.isEnabled = false
            holder.fast.alpha = 0.4f
            // The listener is cleared so a reused holder cannot fire the previous row's fast-buy.
            holder.fast.setOnClickListener(null)
        } else {
            holder.fast.isEnabled = true
            holder.fast.alpha = 1f
            holder.fast.setOnClickListener { onFastBuy(item) }
        }
        // The gift action is bound for every item, whatever its owned or active state.
        holder.gift.setOnClickListener { onGift(item) }
    }

    companion object {
        /**
         * This runs once, when the class is first loaded, before any row uses L10n.t.
         */
        init {
            L10n.register(mapOf(
                "أسبوع"        to "Week",
                "شهر"          to "Month",
                "✓ مفعّل"     to "✓ Active",
                "فعّل"         to "Activate",
                "اشتري"        to "Buy",
                "مرة واحدة"    to "One time",
                "✓ معك"        to "✓ Yours",
                "🚫 إلغاء"    to "🚫 Cancel"
            ))
        }
    }
}
