/*
 * Start-up values for AepsInitiate and MatmInitModel: mobile number, app id, secret and client
 * reference, plus a merchant code in the second.
 */
package com.payment.paysstiq.model

data class AepsInitiate(
    val mobileNo: String? = null,
    val appId: String? = null,
    val appSecret: String? = null,
    val clientRefId: String? = null
)

data class MatmInitModel(
    val mobileNo: String? = null,
    val appId: String? = null,
    val appSecret: String? = null,
    val clientRefId: String? = null,
    val merchantCode: String? = null
)
