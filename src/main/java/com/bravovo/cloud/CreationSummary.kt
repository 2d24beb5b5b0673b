/*
 * Value record for one creation: preset uid, texts, statuses, latest version, optional cover URL
 * and scene lists.
 */
package com.bravovo.cloud

data class CreationSummary(
    val presetUid: String,
    val name: String,
    val summary: String,
    val scene: String,
    val status: String,
    val latestVersion: Int,
    val validationStatus: String,
    val coverUrl: String? = null,
    val sceneUids: List<String> = emptyList(),
    val scenes: List<String> = emptyList(),
)
