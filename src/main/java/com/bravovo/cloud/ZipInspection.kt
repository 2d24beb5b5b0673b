package com.bravovo.cloud

/**
 * Result of PresetZipInspector.inspect: the ZIP's entries (normalized safe paths with their
 * inflated sizes) when it stayed within the limits, or the reason it was rejected.
 */
sealed interface ZipInspection {
    data class Entry(val name: String, val bytes: Long)
    data class Ready(val entries: List<Entry>, val totalBytes: Long) : ZipInspection
    data class Rejected(val reason: String) : ZipInspection
}
