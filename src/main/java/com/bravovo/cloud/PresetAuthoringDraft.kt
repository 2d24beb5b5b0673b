/*
 * Holds a preset submission being authored as an immutable value: a parsed preset plus publishing
 * metadata, with every other field defaulting to empty or null.
 */
package com.bravovo.cloud

import java.util.UUID

/**
 * Constructing without submissionUid draws a fresh random UUID, and name defaults to
 * parsed.displayName; copy() keeps both, since it passes their current values.
 */
data class PresetAuthoringDraft(
    val parsed: ParsedPresetDraft,
    val submissionUid: String = UUID.randomUUID().toString(),
    val sourcePresetUid: String? = null,
    val sourceVersionUid: String? = null,
    val targetDevices: List<PublishingTarget> = emptyList(),
    val coverUri: String? = null,
    val referenceUris: List<String> = emptyList(),
    val presetUid: String? = null,
    val submittedVersionUid: String? = null,
    val submittedVersionNumber: Int? = null,
    val name: String = parsed.displayName,
    val summary: String = "",
    val description: String = "",
    val shootingAdvice: String = "",
    val scene: String = "",
    val sceneUids: List<String> = emptyList(),
    val scenes: List<String> = emptyList(),
)
