/*
 * Turns one seat-to-points map entry into a text line of label, space, points.
 */
package com.valmerix.app

// يكتب نقاط مقعد واحد بصيغة «الاسم النقاط».

internal class PtsLineFormatter(
    private val activity: TrixActivity
) : (Map.Entry<Int, Int>) -> CharSequence {
    override fun invoke(it: Map.Entry<Int, Int>): CharSequence {
        val raw = activity.st.seats[it.key].name.trim()
        // Blank names use a one-based number: key 0 shows as seat 1.
        val label = if (raw.isEmpty()) L10n.t("مقعد %d", it.key + 1) else raw
        return "$label ${it.value}"
    }
}
