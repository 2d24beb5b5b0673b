/*
 * Holds the merged reference URIs, an optional cover URI, and a map from source to rendered
 * string.
 */
package com.bravovo.cloud

data class MergedReferencesResult(
    val referenceUris: List<String>,
    val coverUri: String?,
    val renderedBySource: Map<String, String>
)
