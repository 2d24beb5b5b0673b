/*
 * Bundles one preset's list summary with its texts, version, identifiers, raw parameters and
 * rebuild manifest.
 */
package com.bravovo.cloud

/**
 * The like and favorite counts default to zero and referenceUrls to an empty list when omitted.
 */
data class PresetDetail(
    val summary: PresetListItem,
    val description: String,
    val shootingAdvice: String,
    val versionNumber: Int,
    val formatKey: String,
    val ruleUid: String,
    val rawParameters: Map<String, String>,
    val rebuildManifest: RebuildManifest,
    val likeCount: Long = 0,
    val favoriteCount: Long = 0,
    val referenceUrls: List<String> = emptyList()
)
