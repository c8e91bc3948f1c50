/*
 * Shows a list of Gift objects in a four-column RecyclerView grid built in code, and passes taps
 * to the callback set by newInstance. For gifts whose type is "lucky", it loads odds one gift at a
 * time and gives the collected map to the adapter once every load has answered.
 */
package com.valmerix.app

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * صفحة تعرض الهدايا في شبكة من 4 أعمدة.
 */
class GiftsGridPageFragment : Fragment() {

    private var gifts = ArrayList<Gift>()
    private var callback: ((Gift) -> Unit)? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        val ctx = requireContext()
        val rv  = RecyclerView(ctx).apply {
            layoutManager = GridLayoutManager(ctx, 4)
        }
        val adapter = GiftAdapter(gifts) { gift -> callback?.invoke(gift) }
        rv.adapter = adapter

        // جلب نسب الهدايا العشوائية وتحديث الشبكة
        val luckyGifts = gifts.filter { it.type == "lucky" }
        if (luckyGifts.isNotEmpty()) {
            val oddsMap = HashMap<String, LuckyGiftPoolManager.SpinOdds>()
            // Counts the loads still outstanding, so the adapter gets the map only once. With
            // three lucky gifts, setOdds runs after the third reply. The isAdded check skips it if
            // the fragment has already left.
            var pending = luckyGifts.size
            luckyGifts.forEach { g ->
                LuckyGiftPoolManager.loadOdds(g.id) { odds ->
                    oddsMap[g.id] = odds
                    pending--
                    if (pending == 0 && isAdded) adapter.setOdds(oddsMap)
                }
            }
        }
        return rv
    }

    companion object {
        fun newInstance(list: List<Gift>, onSelected: (Gift) -> Unit) =
            GiftsGridPageFragment().also {
                it.callback = onSelected
                it.gifts = ArrayList(list)
            }
    }
}
