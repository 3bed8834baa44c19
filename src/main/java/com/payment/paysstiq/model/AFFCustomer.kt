/*
 * Affiliate customer fields, every one an optional string defaulting to null.
 */
package com.payment.paysstiq.model

data class AFFCustomer(
    val id: String? = null,
    val name: String? = null,
    val mobile: String? = null,
    val sellEarnId: String? = null,
    val commission: String? = null
)
