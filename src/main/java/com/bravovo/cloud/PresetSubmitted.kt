/*
 * Holds the identifiers and version number reported for a submitted preset version.
 */
package com.bravovo.cloud

data class PresetSubmitted(
    val presetUid: String,
    val versionUid: String,
    val versionNumber: Int,
)
