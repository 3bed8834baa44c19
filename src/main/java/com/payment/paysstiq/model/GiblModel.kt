/*
 * Wraps a url and ret_data pair; data defaults to an empty GiblData.
 */
package com.payment.paysstiq.model

data class GiblModel(
    val data: GiblData = GiblData()
)

data class GiblData(
    val url: String? = null,
    val ret_data: String? = null
)
