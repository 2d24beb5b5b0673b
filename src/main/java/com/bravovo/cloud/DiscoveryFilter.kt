/*
 * Holds immutable filter values with defaults; copy() derives variants without changing the
 * original.
 */
package com.bravovo.cloud

data class DiscoveryFilter(
    val query: String = "",
    val scene: String = "",
    val tag: String = "",
    val sort: String = "",
    val deviceUid: String = GENERAL_DEVICE_UID,
)
