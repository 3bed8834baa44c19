/*
 * Pairs a plan amount with the list read from the JSON key plandetails.
 */
package com.payment.paysstiq.model.getbalance

import com.google.gson.annotations.SerializedName

data class Custplan(
    @SerializedName("amount")
    val amount: Int,
    @SerializedName("plandetails")
    val currentPlandetails: List<CurrentPlandetail>
)
