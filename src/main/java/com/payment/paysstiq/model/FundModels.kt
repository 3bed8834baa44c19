/*
 * Fund request data: the banks and transfer modes offered in the fund request dialog, whose ids it
 * submits, and a user's bank account.
 */
package com.payment.paysstiq.model

data class FundBankModel(
    val id: String? = null,
    val name: String? = null,
    val account: String? = null,
    val ifsc: String? = null
)

data class TransferMode(
    val id: String? = null,
    val name: String? = null
)

data class UserBank(
    val id: String? = null,
    val account: String? = null,
    val ifsc: String? = null,
    val name: String? = null
)
