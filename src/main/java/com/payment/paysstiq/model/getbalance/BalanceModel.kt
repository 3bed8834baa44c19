package com.payment.paysstiq.model.getbalance

import com.google.gson.annotations.SerializedName

/**
 * Only notice and outletid are nullable. Gson still fills absent keys with null or 0.0, so a
 * missing wallet reads as 0.0 rather than failing.
 */
data class BalanceModel(
    @SerializedName("notice")  // The field name used in the JSON response
    val notice: String? = null ,

    @SerializedName("outletid")  // The field name used in the JSON response
    val outletid: String? = null ,
    @SerializedName("aepsMerchantCode")
    val aepsMerchantCode: String,
    @SerializedName("ccWallet")
    val ccWallet: String,
   @SerializedName("aepsBalance") val aepsBalance: Double,
    @SerializedName("mainWallet") val mainWallet: Double,
    @SerializedName("commissionWallet") val commissionWallet: Double,
    @SerializedName("rewardWallet") val rewardWallet: Double,
    @SerializedName("lat") val lat: Double,
    @SerializedName("lon") val lon: Double
)
