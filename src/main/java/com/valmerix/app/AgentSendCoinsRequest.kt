/*
 * Deferred call that posts the prepared body to the agent transfer endpoint and returns the
 * response.
 */
package com.valmerix.app

import com.valmerix.app.rv.RvHttp

internal class AgentSendCoinsRequest(
    private val body: String,
) : () -> RvHttp.Resp {
            override fun invoke(): RvHttp.Resp = RvHttp.post("/economy/agent/transfer", body)
}
