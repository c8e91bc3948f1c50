package com.valmerix.app

/**
 * يمثل بيانات التحويل/السحب:
 * - method: "shamcash" أو "usdt"
 * - shamCash (لـ method=shamcash): رقم الحساب النصي.
 * - barcode  (لـ method=shamcash): باركود (اختياري بديل للرقم).
 * - usdt     (لـ method=usdt): عنوان محفظة USDT-BEP20.
 */
data class Payout(
    val method: String = "",        // "shamcash" | "usdt"
    val shamCash: String = "",
    val barcode: String = "",
    val usdt: String = ""
) {
    /**
     * Method matching is exact and case-sensitive, so the empty default and any other value are
     * invalid. Shamcash passes with either a number or a barcode.
     */
    fun isValid(): Boolean = when (method) {
        "shamcash" -> shamCash.isNotBlank() || barcode.isNotBlank()
        "usdt"     -> usdt.isNotBlank()
        else       -> false
    }

    /**
     * updatedAt is read at each call, so two maps from one payout can differ.
     */
    fun toProfileMap(): Map<String, Any> = mapOf(
        "method" to method,
        "shamCash" to shamCash,
        "barcode" to barcode,
        "usdt" to usdt,
        "updatedAt" to System.currentTimeMillis()
    )

    fun toRequestFields(): Map<String, Any> = mapOf(
        "payoutMethod" to method,
        "payoutShamCash" to shamCash,
        "payoutBarcode" to barcode,
        "payoutUsdt" to usdt
    )

    fun summary(): String = when (method) {
        "shamcash" -> buildString {
            val parts = mutableListOf<String>()
            if (shamCash.isNotBlank()) parts.add("شام كاش: $shamCash")
            if (barcode.isNotBlank()) parts.add("باركود مرفق")
            // With number and barcode both blank, only the bare label shows; with both set, the
            // two parts join with " - ".
            append(parts.ifEmpty { listOf("شام كاش") }.joinToString(" - "))
        }
        "usdt" -> "USDT (BEP20): $usdt"
        else -> "غير محدد"
    }
}
