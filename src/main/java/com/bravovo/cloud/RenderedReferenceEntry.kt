/*
 * Holds a source key and URI; isPrimaryCustom stays false unless passed explicitly.
 */
package com.bravovo.cloud

data class RenderedReferenceEntry(
    val sourceKey: String,
    val uri: String,
    val isPrimaryCustom: Boolean = false,
)
