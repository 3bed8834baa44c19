/*
 * Maps one JSON record with snake_case keys onto camelCase properties; roleId is typed Any, so it
 * takes whatever JSON type arrives.
 */
package com.payment.paysstiq.model.getbalance

import com.google.gson.annotations.SerializedName

data class SubInfoModel(
    @SerializedName("created_at")
    val createdAt: String,
    @SerializedName("descs")
    val descs: String,
    @SerializedName("id")
    val id: Int,
    @SerializedName("role_id")
    val roleId: Any,
    @SerializedName("titie")
    val titie: String,
    @SerializedName("updated_at")
    val updatedAt: String
)
