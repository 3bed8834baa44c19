/*
 * Balance response holding balance data, subscription flag, user type, SubInfoModel plans and KYC
 * statuses; planDetails defaults to an empty list, never null.
 */
package com.payment.paysstiq.model.getbalance

data class WalletBalanceModel(
    val data: BalanceModel? = null,
    val subscription: Boolean? = null,
    val userType: String? = null,
    val custplan: Custplan? = null,
    val planDetails: ArrayList<SubInfoModel> = ArrayList(),
    val subsUlr: String? = null,
    val subimgurl: String? = null,
    val ekyc_status: String? = null,
    val kyc_status: String? = null
)
