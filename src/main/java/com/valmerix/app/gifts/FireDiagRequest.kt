/*
 * Builds a GET to the gift diagnostic path. The message is URL-encoded as UTF-8, and the key is
 * appended unchanged.
 */
package com.valmerix.app.gifts

import com.valmerix.app.rv.RvHttp

import java.net.URLEncoder

// طلب تشخيص إلى /db/_giftdiag بالمفتاح والرسالة.
internal class FireDiagRequest(private val key: String, private val message: String) : () -> RvHttp.Resp {
    override fun invoke(): RvHttp.Resp =
        RvHttp.get(
            "/db/_giftdiag?k=" + key + "&m=" + URLEncoder.encode(message, "UTF-8")
        )
}
