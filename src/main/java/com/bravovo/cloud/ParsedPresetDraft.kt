/*
 * Holds what was read from one preset file: metadata, raw string parameters, and the unrecognized
 * entries and warnings collected along the way.
 */
package com.bravovo.cloud

data class ParsedPresetDraft(
    val schemaVersion: Int = 1,
    val sourceFilename: String,
    val workspaceType: String?,
    val declaredDevice: String?,
    val createdAtMs: String?,
    val displayName: String,
    val presetVersion: Int,
    val activePresent: Boolean,
    val timePresent: Boolean,
    val rawParameters: Map<String, String>,
    val unknownEntries: List<String>,
    val warnings: List<String>,
)
