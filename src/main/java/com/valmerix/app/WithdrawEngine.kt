package com.valmerix.app

/**
 * محرك السحب — محفظة الألماس.
 *
 * الإعدادات الحالية:
 * - 50,000 ألماس = 1 دولار
 * - أقل سحب: 250,000 ألماس = 5 دولار
 * - كل 250,000 ألماس تساوي 5 دولار عند السحب، مع 8% عمولة.
 * - العملة: دولار أمريكي (USD).
 * - المبالغ تُحسب بالسنت ثم تُعرض بصيغة $X.XX.
 */
object WithdrawEngine {
    const val DIAMONDS_PER_DOLLAR = 50_000L
    const val CENTS_PER_DOLLAR = 100L
    const val MIN_WITHDRAW_DIAMONDS = 250_000L
    const val DOLLARS_PER_250K = 5L
    const val COMMISSION_PERCENT = 8

    /** عدد الدولارات الكاملة المقابلة لعدد الألماس. */
    fun dollarsFromDiamonds(diamonds: Long): Long = diamonds / DIAMONDS_PER_DOLLAR

    /** الدولارات المستحقة للسحب: 5 دولار لكل 250,000 ألماس كاملة. */
    fun dollarsForWithdraw(diamondAmount: Long): Long = (diamondAmount / MIN_WITHDRAW_DIAMONDS) * DOLLARS_PER_250K

    /**
     * This uses 50,000 diamonds per dollar and drops remainders: 300,000 gives $6, so 600 − 48 =
     * 552 cents.
     */
    fun payoutCents(diamondAmount: Long): Long {
        val dollars = dollarsFromDiamonds(diamondAmount)
        return dollars * CENTS_PER_DOLLAR - commissionCents(dollars)
    }

    /**
     * dollars × 100 × 8 / 100 is exactly dollars × 8, so no cents are lost to rounding; for
     * example, $5 gives 40.
     */
    fun commissionCents(dollarAmount: Long): Long =
        (dollarAmount * CENTS_PER_DOLLAR * COMMISSION_PERCENT) / 100L

    fun hostNetCents(dollarAmount: Long): Long =
        dollarAmount * CENTS_PER_DOLLAR - commissionCents(dollarAmount)

    /**
     * Only whole 250,000 blocks count: 300,000 gives $5, so 500 − 40 = 460 cents.
     */
    fun payoutCentsForWithdraw(diamondAmount: Long): Long = hostNetCents(dollarsForWithdraw(diamondAmount))

    fun formatDollars(cents: Long): String {
        // The sign is split off so that −1234 prints as "-$12.34", not "$-12.-34".
        val sign = if (cents < 0) "-" else ""
        val a = kotlin.math.abs(cents)
        return "$sign\$${a / CENTS_PER_DOLLAR}.${String.format(java.util.Locale.ROOT, "%02d", a % CENTS_PER_DOLLAR)}"
    }

    /** تعيد بداية الفترة الحالية: ظهر يوم 1 من الشهر، أو ظهر يوم 16 إن كان الوقت قد تجاوزه. */
    fun currentAgencyPeriodStart(now: Long = System.currentTimeMillis()): Long {
        // The period is computed in the device's default time zone; the 16th before noon still
        // belongs to the period that began on the 1st.
        val cal = java.util.Calendar.getInstance().apply { timeInMillis = now }
        val y = cal.get(java.util.Calendar.YEAR); val m = cal.get(java.util.Calendar.MONTH)
        val day = cal.get(java.util.Calendar.DAY_OF_MONTH); val h = cal.get(java.util.Calendar.HOUR_OF_DAY)
        fun noon(day: Int) = java.util.Calendar.getInstance().apply { set(y, m, day, 12, 0); set(java.util.Calendar.SECOND, 0); set(java.util.Calendar.MILLISECOND, 0) }.timeInMillis
        return when {
            day == 1 && h < 12 -> java.util.Calendar.getInstance().apply { set(y, m - 1, 16, 12, 0); set(java.util.Calendar.SECOND, 0); set(java.util.Calendar.MILLISECOND, 0) }.timeInMillis
            day < 16 -> noon(1)
            day == 16 && h < 12 -> noon(1)
            day == 16 -> noon(16)
            else -> noon(16)
        }
    }

    fun validWithdrawUnits(diamondAmount: Long): Boolean = diamondAmount >= MIN_WITHDRAW_DIAMONDS

    fun validateWithdraw(diamonds: Long): Boolean = diamonds >= MIN_WITHDRAW_DIAMONDS
}
