/*
 * A service entry that can nest sub-services of the same shape; serviceSlug defaults to empty,
 * never null.
 */
package com.payment.paysstiq.model

data class ServiceModel(
    val serviceName: String? = null,
    val serviceSlug: String = "",
    val isActive: String? = null,
    val serviceRemark: String? = null,
    val iconUrl: String? = null,
    val subService: List<ServiceModel>? = null
)
