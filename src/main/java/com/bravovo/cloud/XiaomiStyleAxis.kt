package com.bravovo.cloud

/**
 * One fine style axis: key is the raw parameter key, label its display name (对比度, 冷暖调, ...).
 */
data class XiaomiStyleAxis(
    val key: String,
    val label: String
)
