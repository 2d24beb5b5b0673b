/*
 * Holds one page of preset items with its total count and paging values.
 */
package com.bravovo.cloud

data class PresetPage(
    val items: List<PresetListItem>,
    val total: Int,
    val page: Int,
    val pageSize: Int,
)
