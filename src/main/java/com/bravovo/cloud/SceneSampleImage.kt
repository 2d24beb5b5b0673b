package com.bravovo.cloud

/** 场景下的单条示例图 */
data class SceneSampleImage(
    val imageUid: String,
    val url: String,
    val name: String,
    val position: Int,
)
