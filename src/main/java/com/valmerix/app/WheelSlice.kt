package com.valmerix.app

/**
 * قطاع واحد من العجلة الدوارة:
 * [key]   مفتاح داخلي ثابت.
 * [label] اسم مُترجم يظهر داخل القطاع.
 * [short] نص مختصر يُعرض بدل [label] إن لم يكن فارغاً.
 * [emoji] رمز مميّز للقطاع.
 * [color] لون تعبئة القطاع.
 * [weight] الوزن النسبي للقطاع.
 */
data class WheelSlice(
    val key: String,
    val label: String,
    val short: String,
    val emoji: String,
    val color: Int,
    val weight: Double
)
