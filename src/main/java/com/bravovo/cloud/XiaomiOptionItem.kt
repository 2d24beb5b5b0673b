package com.bravovo.cloud

/**
 * One choice of a Xiaomi parameter: value is what is stored under the parameter key, label what
 * the picker shows.
 */
data class XiaomiOptionItem(
    val value: String,
    val label: String
)
