/*
 * Shows AdMarketItem rows in a RecyclerView. Each row is either for sale with a gold Buy action or
 * owned with a cyan View action and an expiry date. bind picks the mode from ownedExpiry and
 * passes clicks to the onBuy or onView callback given at construction. Labels go through L10n.t,
 * with English text registered when the companion object is first initialised.
 */
package com.valmerix.app

import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.util.Date
import java.util.Locale

class AdsMarketAdapter(
    private val onBuy:  (AdMarketItem) -> Unit,
    private val onView: (AdMarketItem) -> Unit
) : RecyclerView.Adapter<AdsMarketAdapter.AdViewHolder>() {

    companion object {
        init {
            L10n.register(mapOf(
                "دخولية"            to "Entry Pass",
                "📦 دخولياتي"       to "📦 My Entry Passes",
                "عرض"               to "View",
                "شراء"              to "Buy"
            ))
        }
    }

    private val items = mutableListOf<AdMarketItem>()

    /**
     * Copies the entries so later changes to the caller's list leave the rows alone, then rebinds
     * every row.
     */
    fun setItems(list: List<AdMarketItem>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AdViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_ad_market, parent, false)
        return AdViewHolder(v)
    }

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: AdViewHolder, position: Int) {
        val item = items[position]
        holder.bind(item)
    }

    inner class AdViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val tvEmoji:  TextView = view.findViewById(R.id.tvAdEmoji)
        private val tvTitle:  TextView = view.findViewById(R.id.tvAdTitle)
        private val tvSub:    TextView = view.findViewById(R.id.tvAdSub)
        private val tvAction: TextView = view.findViewById(R.id.tvAdAction)
        private val tvExpiry: TextView = view.findViewById(R.id.tvAdExpiry)

        fun bind(item: AdMarketItem) {
            tvEmoji.text = item.mediaEmoji
            tvTitle.text = item.title.ifBlank { L10n.t("دخولية") }

            // A positive ownedExpiry, read by Date as epoch milliseconds, selects the owned
            // layout; zero or negative selects the sale layout.
            if (item.ownedExpiry > 0) {
                // مملوكة → زر عرض
                val expDate = DateFormat.format("dd/MM/yyyy", Date(item.ownedExpiry))
                tvSub.text    = "صالحة حتى: $expDate"
                tvExpiry.text = L10n.t("📦 دخولياتي")
                tvExpiry.visibility = View.VISIBLE
                tvAction.text = L10n.t("عرض")
                tvAction.setTextColor(0xFF00E5FF.toInt())
                // Each branch sets its own listener, replacing the one left from the row this
                // recycled holder showed before.
                tvAction.setOnClickListener { onView(item) }
            } else {
                // معروضة في السوق → زر شراء
                tvExpiry.visibility = View.GONE
                // Locale.US fixes the grouping separator, so a price of 1234567 shows as 🪙
                // 1,234,567 on any device.
                tvSub.text = "🪙 ${String.format(Locale.US, "%,d", item.price)}"
                tvAction.text = L10n.t("شراء")
                tvAction.setTextColor(0xFFFFD700.toInt())
                tvAction.setOnClickListener { onBuy(item) }
            }
        }
    }
}
