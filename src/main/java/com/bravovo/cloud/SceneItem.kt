package com.bravovo.cloud

/** `GET /app/v1/scenes` 的 `items[]` */
data class SceneItem(
    val sceneUid: String,
    val code: String,
    val name: String,
    val description: String,
    val sort: Int,
    val sampleImages: List<SceneSampleImage>,
)
