/*
 * A filter's id, display name and grouping category.
 */
package com.bravovo.cloud

data class XiaomiFilterOption(
    val id: String,
    val name: String,
    val category: String
)
