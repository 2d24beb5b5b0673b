/*
 * Describes one offered build: its version, notes, download location, size and SHA-256.
 */
package com.bravovo.cloud

data class AppRelease(
    val versionCode: Long,
    val versionName: String,
    val notes: String,
    val url: String,
    val sizeBytes: Long,
    val sha256: String,
)
