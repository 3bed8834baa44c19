/*
 * Agent lookup response: status code, status and message, with the outlet id nested under
 * data.agent; any level may be null.
 */
package com.payment.paysstiq.ui.dmt.ipaydmt.model

data class IpayDmtGetAgentResponse(
    val statusCode: String? = null,
    val status: String? = null,
    val message: String? = null,
    val data: Data? = null
) {
    data class Data(val agent: Agent? = null)

    data class Agent(val ipayOutletId: String? = null)
}
