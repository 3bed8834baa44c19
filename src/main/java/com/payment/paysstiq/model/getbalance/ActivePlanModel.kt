/*
 * Holds one active plan record, with every field, including dates and amount, kept as a String.
 */
package com.payment.paysstiq.model.getbalance

data class ActivePlanModel(
    val id: String,
    val user_id: String,
    val plan_id: String,
    val start_date: String,
    val end_date: String,
    val txnid: String,
    val amount: String,
    val utr: String,
    val created_at: String,
    val updated_at: String
)
