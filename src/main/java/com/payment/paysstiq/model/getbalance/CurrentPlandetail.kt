/*
 * Maps one plan feature entry from the JSON keys feature and id.
 */
package com.payment.paysstiq.model.getbalance

import com.google.gson.annotations.SerializedName

data class CurrentPlandetail(
    @SerializedName("feature")
    val feature: String,
    @SerializedName("id")
    val id: Int
)
