/*
 * Same shape as the entry type: source key, URI, primary-custom flag defaulting false.
 */
package com.bravovo.cloud

data class RenderedReferenceSource(
    val sourceKey: String,
    val uri: String,
    val isPrimaryCustom: Boolean = false,
)
