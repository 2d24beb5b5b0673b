package com.bravovo.cloud

/**
 * Every field has a default, so DiscoveryFilter() needs no arguments; copy() changes one field.
 */
data class DiscoveryFilter(
    val query: String = "",
    val scene: String = "",
    val tag: String = "",
    val sort: String = "",
    val deviceUid: String = "00000000-0000-7000-8000-000000000001",
)
