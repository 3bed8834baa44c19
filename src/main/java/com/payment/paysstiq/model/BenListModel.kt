/*
 * A remitter's mobile with its beneficiaries, each holding an id, name, account and bank name.
 */
package com.payment.paysstiq.model

data class BenListModel(
    val mobile: String? = null,
    val beneficiaries: List<BeneficiaryItem>? = null
)

data class BeneficiaryItem(
    val id: String? = null,
    val name: String? = null,
    val account: String? = null,
    val bankName: String? = null
)
