package com.payment.paysstiq.model

data class BenListModel(
    val txnStatus: String? = null,
    val mobile: String? = null,
    val beneficiaries: List<BeneficiaryItem>? = null
)

data class BeneficiaryItem(
    val id: String? = null,
    val name: String? = null,
    val account: String? = null,
    val ifsc: String? = null,
    val bankName: String? = null
)
