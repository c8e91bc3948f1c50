package com.valmerix.app.rtc

import com.valmerix.app.rv.RvAuthStore
import com.valmerix.app.rv.RvHttp

internal const val DJ_LIVE_HZ = 24000

private const val TAG = "RvDjLive"

/** wss://HOST/live?token=TOKEN, or an empty token when none is stored. */
internal fun liveUrl(): String {
    val ws = RvHttp.wsBase()
    return ws + "/live?token=" + (RvHttp.authToken ?: RvAuthStore.token().orEmpty())
}
