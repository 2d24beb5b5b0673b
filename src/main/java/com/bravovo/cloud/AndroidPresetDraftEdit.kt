/*
 * Caller overrides for editPresetDraft; null fields and absent parameter keys keep the stored
 * preset's values.
 */
package com.bravovo.cloud

data class AndroidPresetDraftEdit(
    val presetUid: String,
    val name: String? = null,
    val summary: String? = null,
    val description: String? = null,
    val shootingAdvice: String? = null,
    val scene: String? = null,
    val rawParameters: Map<String, String> = emptyMap()
)
