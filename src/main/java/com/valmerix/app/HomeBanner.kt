package com.valmerix.app

// لافتة في الصفحة الرئيسية.
// الصورة: إما رابط (imageUrl) أو بيانات مضمّنة (imageData).
// الربط: نوعه في linkType وقيمته في linkValue.
data class HomeBanner(
    val key: String = "",       // مفتاح اللافتة
    val title: String = "",
    val imageUrl: String = "",
    val imageData: String = "",
    val linkType: String = "",
    val linkValue: String = "",
    val at: Long = 0L
)
