/*
 * Validates report descriptions as non-blank after trimming and at most 1,000 code points.
 */
package com.bravovo.cloud

fun isReportDescriptionValid(description: String): Boolean {
    val trimmed = description.trim()
    return trimmed.isNotEmpty() && isReportDescriptionWithinLimit(trimmed)
}

fun isReportDescriptionWithinLimit(description: String): Boolean {
    // Counts code points rather than UTF-16 chars, so one emoji counts once.
    return description.codePointCount(0, description.length) <= 1_000
}
