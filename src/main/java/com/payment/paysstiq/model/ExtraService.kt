/*
 * A service tile's title, image and redirect target, each optional.
 */
package com.payment.paysstiq.model

data class ExtraService(
    val title: String? = null,
    val image: String? = null,
    val redirectUrl: String? = null
)
