/*
 * Gives ViewPager2 one grid fragment per gift page; each fragment shows that page's gifts and
 * reports taps through the same selection callback.
 */
package com.valmerix.app

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter

internal class GiftPagerAdapter(
    activity: FragmentActivity,
    private val pages: List<GiftRepository.GiftPage>,
    private val onSelected: (Gift) -> Unit
) : FragmentStateAdapter(activity) {
    override fun getItemCount() = pages.size
    override fun createFragment(position: Int): Fragment = GiftsGridPageFragment.newInstance(pages[position].gifts, onSelected)
}
