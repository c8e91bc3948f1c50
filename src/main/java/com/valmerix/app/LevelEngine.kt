/*
 * Turns account age in whole 30-day periods and each 200,000 of support sent and received into a
 * level, then maps that level to a fixed title.
 */
package com.valmerix.app

object LevelEngine {

    data class LevelInfo(
        val level: Int,
        val ageLevel: Int,
        val supporterLevel: Int,
        val supportedLevel: Int,
        val title: String
    )

    fun calculate(createdAt: Long, supportSent: Long, supportReceived: Long): LevelInfo {
        val days = (System.currentTimeMillis() - createdAt) / (1000L * 60 * 60 * 24)
        val ageLevel = days.toInt() / 30
        val supporterLevel = (supportSent / 200_000L).toInt()
        val supportedLevel = (supportReceived / 200_000L).toInt()
        /**
         * For example, an account 95 days old with 450,000 sent and 199,999 received gives 3 + 1 +
         * 2 + 0 = 6, which is titled "Rising".
         */
        val level = ageLevel + 1 + supporterLevel + supportedLevel
        val title = when {
            level >= 50 -> "Legend"
            level >= 30 -> "Master"
            level >= 20 -> "Veteran"
            level >= 10 -> "Active"
            level >= 5 -> "Rising"
            else -> "Newcomer"
        }
        return LevelInfo(level, ageLevel, supporterLevel, supportedLevel, title)
    }
}
