/*
 * A department label with its categories, each holding an id, label and image path.
 */
package com.payment.paysstiq.model

data class AFDepartment(
    val label: String? = null,
    val categoryList: List<CategoryListItem>? = null
)

data class CategoryListItem(
    val id: String? = null,
    val label: String? = null,
    val img: String? = null
)
