/*
 * Success callback for a diagnostic request; the response is discarded.
 */
package com.valmerix.app.gifts

import com.valmerix.app.rv.RvHttp

internal object FireDiagOk : (RvHttp.Resp) -> Unit {
    override fun invoke(it: RvHttp.Resp) {}
}
