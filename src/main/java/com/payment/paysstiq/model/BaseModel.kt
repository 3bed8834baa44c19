/*
 * A status and message pair; both default to empty strings, never null.
 */
package com.payment.paysstiq.model

data class BaseModel(
    val status: String = "",
    val message: String = ""
)
