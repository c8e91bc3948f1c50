/*
 * Defines a three-option pick game for Brazil, England or a draw on top of BasePickGameActivity,
 * with its Arabic labels translated through L10n.
 */
package com.valmerix.app

import android.graphics.Color

class WorldCupActivity : BasePickGameActivity() {

    companion object {
        /**
         * The companion initializer runs when the class loads, so these pairs are registered
         * before any instance calls L10n.t.
         */
        init { L10n.register(mapOf("كأس العالم" to "World Cup", "البرازيل" to "Brazil", "إنجلترا" to "England", "تعادل" to "Draw")) }
    }

    override fun getOptions() = listOf(
        Option(L10n.t("البرازيل"), "🇧🇷", 2, Color.parseColor("#F59E0B"), 4),
        Option(L10n.t("إنجلترا"), "🏴󠁧󠁢󠁥󠁮󠁧󠁿", 3, Color.parseColor("#EF4444"), 3),
        Option(L10n.t("تعادل"), "🤝", 6, Color.parseColor("#6B7280"), 2)
    )
    override fun gameKey() = "world_cup"
    override fun gameTitle() = L10n.t("كأس العالم")
    override fun gameEmoji() = "⚽"
}
