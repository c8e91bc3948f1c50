package com.valmerix.app

/**
 * Plain value holder; equality and hashCode cover all five fields.
 */
data class FishModel(
    val id: String,
    val name: String,
    val image: String,      // image resource name
    val multiplier: Int,    // قيمة الصيد (x مضاعفة)
    val hp: Int             // صحة السمكة
)
