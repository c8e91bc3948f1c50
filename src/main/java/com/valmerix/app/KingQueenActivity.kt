/*
 * Supplies a pick game's title, emoji, key and two options to BasePickGameActivity. The
 * companion's init registers English labels with L10n when the class is initialized, so the L10n.t
 * calls below can translate when English is active.
 */
package com.valmerix.app

import android.graphics.Color

class KingQueenActivity : BasePickGameActivity() {
    companion object { init { L10n.register(mapOf(
        "الملك والملكة" to "King & Queen",
        "الملك" to "King",
        "الملكة" to "Queen",
    )) } }
    override fun gameTitle() = L10n.t("الملك والملكة")
    override fun gameEmoji() = "👑"
    override fun gameKey() = "king_queen"
    override fun getOptions() = listOf(
        Option(L10n.t("الملك"), "🤴", 3L, Color.parseColor("#FFD700"), 3),
        Option(L10n.t("الملكة"), "👸", 4L, Color.parseColor("#F472B6"), 2)
    )
}
