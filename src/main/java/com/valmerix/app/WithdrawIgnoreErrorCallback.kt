package com.valmerix.app

/**
 * يتجاهل الخطأ بصمت.
 */
object WithdrawIgnoreErrorCallback : (Exception) -> Unit {
    /**
     * Any error is dropped with no message or retry.
     */
    override fun invoke(it: Exception) { /* ignore */ }
}
