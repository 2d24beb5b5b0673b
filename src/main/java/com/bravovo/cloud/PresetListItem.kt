/*
 * Carries one preset's listing data as an immutable value; the cover and scene lists default to
 * absent or empty when omitted.
 */
package com.bravovo.cloud

data class PresetListItem(
    val presetUid: String,
    val versionUid: String,
    val name: String,
    val author: PresetAuthor,
    val scene: String,
    val tags: List<String>,
    val summary: String,
    val parameters: Map<String, String>,
    val coverUrl: String? = null,
    val sceneUids: List<String> = emptyList(),
    val scenes: List<String> = emptyList(),
)
